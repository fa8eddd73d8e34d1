// Stand-in for the FFMPEG decoder library (ntut.ntil.ffmpeg): what it calls back.
package ntut.ntil.ffmpeg;

public interface FFMPEGListener {
	/** buf holds width * height RGB_565 pixels (2 bytes each); requestInitial is 1 for the first picture after CFFMPEGInitial. */
	int JPushVideo(byte[] buf, int len, int width, int height, int requestInitial);

	/** Raw video and audio hand-backs; this stand-in decodes to pictures only and never calls them. */
	void onFFMPEGVideo(int id, byte[] data, int len);

	void onFFMPEGAudio(byte[] data, int len);
}
