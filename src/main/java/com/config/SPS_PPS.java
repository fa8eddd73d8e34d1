/*
 * Declares three zero-length char arrays as public static interface constants.
 */
package com.config;

public interface SPS_PPS
{
     char[] c2c_sps_hd = {};
     char[] c2c_sps_d1 = {};

     char[] c2c_pps = {};

}
