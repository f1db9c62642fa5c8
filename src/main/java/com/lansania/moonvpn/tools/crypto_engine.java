/*
 * Decrypts Base64 text wrapped in fixed start and end markers using Blowfish in ECB mode with a
 * key computed from constants, then strips trailing zero padding. Decrypt_processor is the shared
 * entry point, and by default it also publishes each result to moonVPNApplication.ReadyConfig.
 * single_file_generator decrypts a built-in template with publishing switched off. It then fills
 * the template with one server entry's address, port and protocol, plus a code derived from the
 * address.
 */
package com.lansania.moonvpn.tools;

import android.util.Base64;
import android.util.Log;

import com.lansania.moonvpn.logic.moonVPNApplication;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class crypto_engine {

    /**
     * Controls whether Decrypt_processor copies its result into ReadyConfig. The flag is per
     * instance, so it affects only this object's calls.
     */
    private boolean allow_to_share=true;

    /**
     * Expects an entry shaped "ip:port:proto|country". An entry with fewer than three ":" fields
     * throws ArrayIndexOutOfBoundsException. If the template fails to decrypt, patch is null and
     * the first replace throws NullPointerException.
     */
    public String single_file_generator(String this_config){

        /*keep the decrypted template from replacing the shared config*/
        allow_to_share=false;

        String patch=Decrypt_processor("systemsis7070HAgAWeLHwzWyE+T65Y7Ig7yBUlL1JT+ZIs2XnRpBdJtoU6a3MDpzlqwL+okMj/Oonul79nZ+JFoly/8VEErZK7VXwDMIwcTSN0+vdMEH3hZz5k+HXrn6rSwZd4ZDIeNF1EVexx34dtopCkg9EDBAzlCSX8BnRB8o64aczuUPh8bCwccz5X9TBqKu1WOCU7vdzXDzrkiELxWAUPGkC9eor0H+ANU9m4N/a+q2g3QV6ldvHfOnVxLm+SDsKOMltFOZMmK24W1n4EJKlrNjgShl4GSYK8J6e16lFveB4tquKinyg+/nsrjHHgtTP3mWDwAezYlkpJhumcNZs5AJHobVhdH3muhbrbMucFDSELjaIkkH9gp6cCFkLr+7FI1pO/Y8T5iR++PvEJBL5L9OvGCntqwQk9CsZGWbrTUadqp+eoV4u2hEXpXKNCUOOLvSOrZOKBN/wtuindr0wz507Z0nar39b70XbGad/sRiVnx0wOFnN6W3RqXC7MfjI6dzkwccnabmSCc0FPCuH/vPLKKJhrge50oQ5qLzIlBcLPc7IsZ4GflhGj0e2A1DRiX/AuGfFET/arRHlvkICqdrrw9XBDBol0VGP8/Pj+KdUcVFlLVFMCu66WuBnbSl2bBFK3e2poYsZjsRMVG5e5Oq5ZuzP1vyto+1pivv5gzly1H96Lk30JWYCjtZme6D3i9m3kKyIPNcPtvPxuLOtt5X+rb99p+l8ZzmedUUH38P9DfdLRwVhPI/l7Nk6s8Tz1YMAH8WLpWSfY4cKVx4UB0hQ2B9Vw+NVTSWJ65EYCbpzn1w2MPpQH+NajnDDb+GAn/ja40m8tdknC+srKTzJAFyV81afYpLXLuAk2FY7o3rZ2fOsWqGPhCxyY7icOvFFoYnbEbyPYNI7BRj66eR5F2DgZL7YKAc54eaK2pvbt7YjijK/SZmhZnLRMYL8jMmrRzmwWhLqTAs07CBoZD0NVm3wTezEc6Q2aAm26ONUKwVuqN1u+eF7aVE3KGFue5Jt/D1EvFLHQivvxzvkzJLY1RdJaALB/aaSODInM32oi0GmqEpFtvM1I0M9B3dgPz2gM8gT32ni4DiI6fSJAryeWaWUw1yfcxF3UTdkTMoubNI/PfLlcqT26o1+pnxxe8JtLK0Kay5VEmxT7IAie12EdFoGiTmP7vGvBChBIMutCkOZMxQsXWfEaZzvGQQ6e+HvvH9+Nne3abd3XwVGfu3tPwl7hML2LrEOyHIjjUsmOYZY3uC/Nvsnr7m5h1mk0b7BQvEPXh2yMD1OJQFd3iG8Qi3sckbMDkPjSkRtMtb/sZG4DiqbI0XDqOfJ/RVV8Y7zN1LAjmwOTPeL2beQrIg9d9fR0GPmn8ST72MiaaWb6mwcBbctIaN9UYD2txvj1CUlNqG0RxHTHKIfsPQRWAuZqjmJAFApoRKuOdrZuzxwBrn6cq4XThezIB0Pvutpdg7NaT3L+dEn4wRCEqgRitqqdq/yShVJDF+zFS5EP4OpoouXvQsN6i25x00g2nBeFT1Re0bz66//pOk4o0JzcWTQ6wsWbqJJ56D96eyOEGTngHaxZhwSyNEwmdHODGp0N28RHp+SjAbhb1WDwwuZt2VsqyC/eaWB+hwOdDfGigdnktWnjyASGlOUDpcx/1/JpNNPfVlMlh/39Kserb6iiNOS+7J+F3ZaVnvP/BuNLYNBksIXMmYXkByZbBgd7I4ZWDjXQO9Fpd+7Ysmv4wIZIEH2r6ax30pRm+lBBCCM0tQoTWJt+DWIDnXaN53AuYDvh3ngH2EAK42SwiUXMSYoY0Bo+sgnrVNaTzPKXf77P9UyHzJr85T16lEKfXbJ8sbhTnfne0KrzVlz5ATwRIObaXCDyHwl1MSt+ieSN3jnlUih6RyUgufVV+a71x4jwvvjYA9Nnq/YHvGwKcg4vANvphTHMxJI94uXOtFSH5veYhgQ+OxgdbiM4wtsmh61uMigAobwlRrWk29qvcCClPS9b5vLm+ZYgj8uPPk+AsHYdUx9oeJXIvBqLGwFp9ZvCRdm6aZh9Z1cBIzQD1gCLLkRkYAvMhr4VhDupzMehpLvjoe39Cx8t6P/0hAki7BnIB5W15yVy8eOwYIQcuG4zijzNjTHqMiV7AE+lZZ1JKuGDgFQKoKV5ynzSRyF0qQTbo1nMk60LjkCsXlKLtqeJS2S1RbHvnfduq+jRWkM3Lw426MJucrX6J7Sdzd5f2rY0z/UCp7nGu/krYCbBLSrhnaFMKMT1xLA8LHDWwexLrWihOMNMMhvQoMdb7EXdYlG48QpVuT356WTxQ2AmYQOnmo/XVIl5Wgy7dEhRt4PTzpdL1tBDveHNmInmTib70Mr1g/pPxvuEhDWu7RFl+mf2n60d0ZmaCHvyRffPeiUEaoSf/J6o4cvvyRga2EoCQ/2Yvj3mY/gxkdZ8xEBJ2st/uh60oVCiGBVLV38Y3oiQv4G8mGsx4bNCig23R6a2zliMhg/xRAeyC8Zi/tWjqNazX3ulP0LxMgWdDEe0385PgseDiNzgmlsj+0eoybNdn9Q2zoI428y8ZidMytkq5lYIKTU7ErYASrBLDpZys5Td2o64xnHKRt8DCGCOQyd+khcMD3bzO6ta3dKCbcEmBlrUmlX426E3O7rN3+ASgwYcpcGmy+2LOK1IsDV+/RGMcxeH5c7+Azc6PI4KljYzMuYyebs/QVvPPjcbsSC5tdpaDKnJggA7yiVg1CWGGaj2Ib2/1NS6L2q/z4sFvwOEUWzXHvoBrtnuSFk893cW65aYkbCS1rEm72sU+CPtvuVRh9G60TiXB8SGkie0OsWbxSXwB9RUePSfxlIYxjM0dU2+Qt5V50UzKaD5Xxoe03YFL0p9Juc5CqXSpX63VwndQ9OrOkJXV9+dCCFvsBit2ZKt/BWvydVMxklH1ide3ohO3qOOjsZPDx8Mvncd/LVkXZ/UNs6CONtW2+DFTcpcSyD7JVc/H0xlhBedofYW1tI+C4gTfDyFwV+Mpz7uFP5HBwVAsyEiCRc1YsIeb2fT3UFYCaLzW+mriVZwef49xw5Bl+BLWw7CVwE9PvRmATFoEv164Dw4ylD1jJBhzgMOOQsyejRvk38SFBVkBjBQuaMqEwgclj8m36q3mrmT7jVIzbdhlIghv8RIGIGabR7kwtpGGKEjQShovqb+djePlUM7qLhD+Abyp+6FD7NroKf3Qz6JfFw7r65H78n3J5l1cR5FuXT3lO7qgnxeAu7H9FmqzhV+UZE5303oB2xWbY2+V3jbt0FmlUlyFOfhOLEjnep0O2Jsz5QYEDH+KP5zI1E6p8UJmwVUkOLO+Ad6faZlsBZ9sSZRoHLi9CqzUAqWWh9T22UZKkXsrpx9xGufGBHOV+w7hyOAFEoyhZRgeTgNShAnTx1wHApbfrys2nIRRree2bH2YQWUifEr+eYKdLKvaqhQO7P6oprNeBsS6G82R+gUJiKsEXS07KtnxPcAwyJSvfREY2kyd0oKR6c68QNw5zga+cxWcYaAJsBe0VE0zcy3A2jUBKDIopFcif8a7oLSS2ik/ta7shrDwj190k/wAiT8eeTmWDo/2IO8JYaAh0FFqpgW4Zl3vfkFPThWOSjgS/EDDRfvf1SlMS31btPiyZVwxamxlFkvVm/pWUuKabBPGy347AA0QWMMIcj83/cfikGgoqF9Ht2o+s3J3/X2nKPFJi1c7biwlCLdD+fV32rLfQLTQFe2j/ZPehYJfGILERd/yFDewe9olv8+2M+4Z4hLVtu4WkQVgt3pj09mphc/H2RGAe0=systemsis7070FO");

        /*setting enabled*/
        allow_to_share=true;

        String[]server_and_country=this_config.split("\\|");
        String[]ip_port_proto =server_and_country[0].split(":");
        patch=patch.replace("0.0.0.0 0",ip_port_proto[0]+" "+ip_port_proto[1]);

        // Both branches put the entry's protocol in place of "proto udp". Any protocol containing
        // "tcp" also drops explicit-exit-notify from the template.
        if (ip_port_proto[2].indexOf("tcp")!=-1){

            patch=patch.replace("proto udp","proto "+ip_port_proto[2])
                    .replace("explicit-exit-notify","");

        }else patch=patch.replace("proto udp","proto "+ip_port_proto[2]);

        long  mynumber=500000000000L;
        // The address with its dots removed is read as a decimal number and offset by constants.
        // It is then increased by the floor of floor(sqrt(n)) squared over four, and the sum
        // replaces the "xgener_codex" placeholder. Long.parseLong throws on a non-numeric address
        // such as a host name.
        long final_code=Long.parseLong(ip_port_proto[0].replace(".","")) +mynumber-1000L-552L;
        double dd= Math.sqrt(final_code);
        Double ddd=Math.floor(dd);
        double dddd=Math.floor(ddd*(ddd/4));
        final_code=final_code+Double.valueOf(dddd).longValue();
        return patch.replace("xgener_codex",String.valueOf(final_code));

    }

    /**
     * Deterministic: every call returns the same decimal string, and its UTF-8 bytes form the
     * Blowfish key.
     */
    private String createKey() {

        long  mynumber=500000000L;
        double dd= Math.sqrt(mynumber);
        double ddd=Math.floor(dd);

        double dddd=Math.floor(ddd*(ddd/4));
        mynumber+=dddd;

        return String.valueOf(((int)(mynumber))+83098101);
    }

    public String Decrypt_processor(String inputConfig) {

        try {

            // Takes the text after the 15-character start marker, up to the end marker. A missing
            // end marker makes substring throw, so null is returned.
            inputConfig=inputConfig.substring(inputConfig.indexOf("systemsis7070HA")+15,inputConfig.indexOf("systemsis7070FO"));

            String key= createKey();
            String retVal ="";


            SecretKeySpec secretKeySpec =new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "Blowfish");
            byte[]encdata = Base64.decode(inputConfig, Base64.DEFAULT);

            // NoPadding requires the decoded length to be a multiple of eight bytes; otherwise
            // doFinal throws and null is returned.
            Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            byte[] decrypted = cipher.doFinal(encdata);

            int removed_zeros_count=0;

            // Counts trailing zero bytes from the end; indexes 0 and 1 are never removed. For 16
            // bytes whose last three are zero, i runs 15, 14, 13 for a count of 3, so 13 bytes are
            // kept.
            for (int i = decrypted.length - 1; i > 1 && decrypted[i] == 0; i--) {
                removed_zeros_count= decrypted.length - i;
            }

            byte[]decrypted_without_zero_padding=new byte[decrypted.length-removed_zeros_count];

            System.arraycopy(decrypted, 0, decrypted_without_zero_padding, 0,decrypted.length-removed_zeros_count);

            retVal =new String(decrypted_without_zero_padding,StandardCharsets.UTF_8);

            // ProfilePrepare relies on this side effect: LoadFromSharedPreferences reads
            // ReadyConfig afterwards instead of decrypting again.
            if (allow_to_share) moonVPNApplication.ReadyConfig=retVal;

            Log.v("trace_me","Decrypt finish");

            return retVal;

        } catch (Exception e) {
            System.out.println("Decrypted error: " + e);
        }

        // Null signals any failure; the exception is only printed.
        return null;
    }


}
