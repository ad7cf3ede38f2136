package com.elmera.jpegviewer;

/**
 * Distribution channel a build is released through.
 */
enum ReleaseChannel {
	RELEASE_GOOGLE,
	RELEASE_AMAZON
}
