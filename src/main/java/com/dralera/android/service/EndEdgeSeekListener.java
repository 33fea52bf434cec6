/*
 * Handles the end edge bar of the corner dialog: the end edge sets the area's length from a fixed
 * start, and when the end is dragged before the start, the start moves back with it and the start
 * bar follows.
 */
package com.dralera.android.service;

import android.widget.SeekBar;

import com.dralera.android.widget.CornerConfigFrame;

final class EndEdgeSeekListener implements SeekBar.OnSeekBarChangeListener
{
  final int cornerIdx;
  final int screenSize;
  final SeekBar bar;
  final SeekBar startBar;
  final CornerConfigFrame frame;
  final CsService service;

  EndEdgeSeekListener(CsService svc, CornerConfigFrame frame, int idx, int size, SeekBar endBar, SeekBar startBar)
  {
    service = svc;
    this.frame = frame;
    cornerIdx = idx;
    screenSize = size;
    bar = endBar;
    this.startBar = startBar;
  }

  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    if (service.hud != null) {
      int[] edges = service.hud.getAreaMetrics(cornerIdx);
      int scaledProgress = 
          Math.round
          (
            (float)(screenSize - edges[1] * 2) * progress / bar.getMax()
          );
      frame.setEndEdge(scaledProgress);
      // The end edge is length + start - width, so length = width + (end - start); start 100,
      // width 20 and end 200 give 120.
      int span = scaledProgress - edges[2];
      
      // new area length
      int newLength = edges[1] + span;
      boolean locked = false;
      int newStart = -1;
      // An end at 80 gives length 0, so the start becomes 100 - 20 = 80 and the length is held at
      // the width of 20.
      if (newLength < edges[1]) {
        // end edge passed the start edge: push the start edge back
        newStart = edges[2] - (edges[1] - newLength);
        newLength = edges[1];
        frame.setStartEdge(newStart);
        locked = true;
      }
      service.hud.setAreaMetrics(cornerIdx, newLength, -1, newStart);
      if (locked) {
        // move the start seek bar along with the end edge
        startBar.setProgress(Math.round((float)newStart * startBar.getMax() / (screenSize - edges[1] * 2)));
      }
    }
  }

  public void onStartTrackingTouch(SeekBar seekBar)
  {
    // Config edge 2 is set while the touch lasts and goes back to 0 when it ends.
    frame.setConfigEdge(2);
  }

  public void onStopTrackingTouch(SeekBar seekBar)
  {
    frame.setConfigEdge(0);
  }
}
