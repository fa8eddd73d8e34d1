// Stand-in for the SIP client library (ntut.ntil.viewer): what the client calls back.
package ntut.ntil.viewer;

public interface NTILCallback {
	/** One H.264 access unit (Annex B). */
	void NTILVideoPush(int RTPType, byte[] Data, int DataLen);

	/** 16-bit samples at 8000 Hz. */
	void NTILAudioPush(int RTPType, short[] Data, int DataLen);

	/** A text command from the camera, e.g. "dvr name:...", "TxSignal:0000", "channel command:2". */
	void NTILCommandPush(byte[] Data, int DataLen);

	/** Call progress: SIPEvent.WM_USER + code, as com.cynonix_message.MessageDef names them. */
	void NTILEvent(int Event, int Var0);

	/** Undecoded frames; this stand-in pushes through NTILVideoPush only. */
	int JPushFFMPEGVideo(byte[] Data, int DataSize, int KeyFrame, int payloadtype, int timestamp, int frameId);
}
