/*
 * Declares command names and two-digit code strings as interface fields, which Java makes public,
 * static and final, so they need no instance. Extended-parameter commands are composed from the
 * shared CMD_SET_EXT or CMD_GET_EXT prefix followed by a parameter code, so a parameter's set and
 * get commands differ only in that prefix.
 */
package com.config;

public interface Talitor_Command
{
	final static String DOMAIN			= "@devices.example";
	final static String ONLINE			= "01";
    final static String NO_AP			= "";
    final static String REGULAR_N = "";
    final static String REGULAR_A = "";
	final static String CMD_DVR 			= "";
	final static String CMD_KEEP			= "TalitorCMD_SetIntruderKeep";
	final static String CMD_CLOSE			= "app close";
	final static String CMD_TX			= "TxSignal:";
	final static String CMD_RESET			= "TalitorCMD_SetRESET_TO_DEFAULT";
	final static String CMD_CH				= "channel command:";
	final static String CMD_FORMAT			= "TalitorCMD_SetFORMAT_STORAGE";
	final static String CMD_SET_ALL			= "TalitorCMD_SetALL_PARAM:";
	final static String CMD_SET_EXT				= "TalitorCMD_SetExt_PARAM:";
	final static String CMD_GET_EXT				= "TalitorCMD_GetExt_PARAM:";
	final static String CMD_GET_ALL = "TalitorCMD_GetALL_PARAM";
	final static String CMD_SET_SCH_N = "TalitorCMD_SetSCHEDULE_NORMAL:";
	final static String CMD_SET_SCH_P = "TalitorCMD_SetSCHEDULE_PIR:";
	final static String CMD_GET_SCH_N = "TalitorCMD_GetSCHEDULE_NORMAL";
	final static String CMD_GET_SCH_P = "TalitorCMD_GetSCHEDULE_PIR";
	final static String CMD_SET_D_T = "TalitorCMD_SetDATE_TIME:";
	final static String CMD_GET_FMT 		= "TalitorCMD_GetFORMAT_STORAGE";
	final static String CMD_SET_ACC_PW		= "TalitorCMD_SetAccPwd:";
	final static String CMD_GET_WIFI			= "TalitorCMD_GetWifiInfo";
	final static String CMD_GET_WEB			= "TalitorCMD_GetWebAccPwd";

	final static String PREFIX		= "EZ-SEE_";

	final static String PA_SIREN		= "05";
	/**
	 * Built once at class initialization: CMD_SET_EXT followed by PA_SIREN gives
	 * "TalitorCMD_SetExt_PARAM:05", and the get form below follows the same pattern.
	 */
	final static String CMD_SET_SIREN		= String.format("%s%s", CMD_SET_EXT, PA_SIREN);
	final static String CMD_GET_SIREN		= String.format("%s%s", CMD_GET_EXT, PA_SIREN);

	/**
	 * These siren values are plain two-digit strings; nothing in this interface joins them to
	 * CMD_SET_SIREN.
	 */
	final static String SIREN_ON			= "03";
	final static String SIREN_ON_ONCE		= "01";
	final static String SIREN_OFF			= "02";
	final static String SIREN_OFF_ONCE		= "00";


	final static String PA_SEN		= "01";
	final static String CMD_SET_SEN		= String.format("%s%s", CMD_SET_EXT, PA_SEN);
	final static String CMD_GET_SEN		= String.format("%s%s", CMD_GET_EXT, PA_SEN);


	final static String PA_INTR		= "06";
	final static String CMD_SET_INTR		= String.format("%s%s", CMD_SET_EXT, PA_INTR);
	final static String CMD_GET_INTR		= String.format("%s%s", CMD_GET_EXT, PA_INTR);


	/**
	 * Status gets only a get command from its code; no matching set command is defined here.
	 */
	final static String PA_STATUS = "04";
	final static String CMD_GET_STATUS		= String.format("%s%s", CMD_GET_EXT, PA_STATUS);

}
