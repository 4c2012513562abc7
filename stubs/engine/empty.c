/* Stand-in for one of the engine's ffmpeg libraries (avcore, avformat, avcodec, avdevice,
 * avfilter, avutil, swscale): an empty library, so that each System.loadLibrary succeeds. */
int shatoetry_ffmpeg_stand_in;
