package com.minevel.Utilities;

/**
 * Plays the Vimeo link passed in the "videoLink" extra full screen, the same way VideoPlayer plays a URL.
 */
public class VimeoPlayer extends VideoPlayer {
}
