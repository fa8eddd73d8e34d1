package com.config;

public interface PayloadTypes
{
	/**
	 *G711
	 */
	int G711_A = 8;
	int G711_U = 0; // G711_U 
	
	/**
	 *G729
	 */	
	int G729   = 18;
	
    /**
     * ADPCM
     */
    int ADPCM = 5;

    /**
     * PCM_8K
     */
    int PCM_8K = 4;

    /**
     * PCM_11K
     */
    int PCM_11K = 6;

    /**
     * PCM_16K
     */
    int PCM_16K = 7;

	/**
	 *MPEG4
	 */	
    int MPEG4 = 30;
    
	/**
	 *H263
	 */	
    int H263   = 34;

    /**
     * H264
     */
    int H264 = 35;

    /**
     * Jpeg
     */
    int JPEG = 26;
    /**
     * Jpeg
     */
    int JPG = 26;

    /**
     * AAC
     */
    int AAC = 96;

	/**
	 *G711_16
	 */
	int G711_16 = 9;

	/**
	 *I Frame
	 */
    int FRAME_TYPE_I			= 1;

	/**
	 *P Frame
	 */	
	int FRAME_TYPE_P			= 0;


	/**
	 *IDR Frame
	 */		
	int FRAME_TYPE_IDR			= 2;

}
