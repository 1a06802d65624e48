/*
 * Stand-in for the camera maker's libopenal (audio), which cannot be had. ICameraOperation and
 * SurfaceView load it, and nothing of it is called: it is empty.
 */
typedef int openal_stand_in;
