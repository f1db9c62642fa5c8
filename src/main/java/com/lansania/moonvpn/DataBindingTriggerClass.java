package com.lansania.moonvpn;

/**
 * This classes forces Android Studio to build Data Binding layout (and binding) classes.
 * Any target layout variations should be added as FQNs in this class.
 */
@SuppressWarnings("unused")
public class DataBindingTriggerClass {
}
