/*
 * Handles the start edge bar of the corner dialog: it moves the area's start while changing the
 * length so the end edge stays put, and pushes the end bar along when the area would become
 * shorter than the trigger width. setAreaMetrics gets -1 for the metrics it leaves unchanged.
 */
package com.dralera.android.service;

import android.widget.SeekBar;

import com.dralera.android.widget.CornerConfigFrame;

final class StartEdgeSeekListener implements SeekBar.OnSeekBarChangeListener
{
  final int cornerIdx;
  final int screenSize;
  final SeekBar bar;
  final SeekBar endBar;
  final CornerConfigFrame frame;
  final CsService service;
 
  StartEdgeSeekListener(CsService svc, CornerConfigFrame frame, int idx, int size, SeekBar startBar, SeekBar endBar)
  {
    service = svc;
    this.frame = frame;
    cornerIdx = idx;
    screenSize = size;
    bar = startBar;
    this.endBar = endBar;
  }

  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    if (service.hud != null) {
      int[] edges = service.hud.getAreaMetrics(cornerIdx);
      // Progress is scaled to dp over screenSize minus twice the width; when the bar max equals
      // that range, the value stays the same.
      int scaledProgress = 
          Math.round
          (
            (float)(screenSize - edges[1] * 2) * progress / bar.getMax()
          );
      frame.setStartEdge(scaledProgress);
      // keep the end edge in place while the start edge moves
      int newEnd = edges[2] - scaledProgress + edges[0];
      boolean locked = false;
      // Dragging the start to 210 gives 10, below the width of 20, so the length is held at 20 and
      // the end bar moves to the start's position.
      if (newEnd < edges[1]) {
        locked = true;
        newEnd = edges[1];
      }
      service.hud.setAreaMetrics(cornerIdx, newEnd, -1, scaledProgress);
      if (locked) {
        // move the end seek bar along with the start edge
        endBar.setProgress(Math.round((float)endBar.getMax() * scaledProgress / (screenSize - edges[1] * 2)));
      }
    }
  }

  public void onStartTrackingTouch(SeekBar seekBar)
  {
    frame.setConfigEdge(1);
  }

  public void onStopTrackingTouch(SeekBar seekBar)
  {
    frame.setConfigEdge(0);
  }
}
