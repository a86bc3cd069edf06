// Stand-in for the Pili player's media-controller type (what VideoView.setMediaController takes); written from this app's calls.
package com.pili.pldroid.player;

public interface IMediaController {
}
