/*
 * Handles the trigger width bar of the corner dialog. It maps progress to a width from 10 to 60
 * and resizes both edge bars to the range left by that width. It then moves the area's start and
 * length in one of three ways, chosen by where the area lies on the screen. setProgress calls on
 * the edge bars fire those bars' own listeners, which finish part of the update.
 */
package com.dralera.android.service;

import android.widget.SeekBar;

import com.dralera.android.widget.CornerConfigFrame;

final class TriggerWidthSeekListener implements SeekBar.OnSeekBarChangeListener
{
  final int cornerIdx;
  final int screenSize;
  final SeekBar bar;
  final SeekBar endBar;
  final SeekBar startBar;
  final CornerConfigFrame frame;
  final CsService service;

  TriggerWidthSeekListener(CsService svc, CornerConfigFrame frame, SeekBar bar, int idx, SeekBar endBar, int size, SeekBar startBar)
  {
    service = svc;
    this.frame = frame;
    this.bar = bar;
    cornerIdx = idx;
    this.endBar = endBar;
    screenSize = size;
    this.startBar = startBar;
  }

  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    if (service.hud != null) {
      // trigger width ranges from 10 to 60
      int scaledProgress = 
          Math.round
          (
            50.0f * progress / bar.getMax()
          ) + 10;
      int[] edges = service.hud.getAreaMetrics(cornerIdx);
      frame.setTriggerWidth(scaledProgress);

      // both edge seek bars share the range left by the trigger width
      int maxValue = screenSize - scaledProgress * 2;
      startBar.setMax(maxValue);
      endBar.setMax(maxValue);
      // Area ending before mid-screen: with start 50, length 100, old width 20 and new width 30,
      // the end edge becomes 150 - 30 = 120.
      if (edges[0] + edges[2] < screenSize/2) {
          int endEdge = edges[2] + edges[0] - scaledProgress;
          service.hud.setAreaMetrics
              (
                cornerIdx,
                -1,
                scaledProgress,
                -1
              );
          // A negative end edge resets the start bar to 0 and sets both length and width to the
          // new width.
          if (endEdge < 0) {
            startBar.setProgress(0);
            service.hud.setAreaMetrics(cornerIdx, scaledProgress, scaledProgress, -1);
          } else {
            // Moving the end bar lets EndEdgeSeekListener recompute the length.
            endBar.setProgress(Math.round(((float)endEdge * endBar.getMax() / (screenSize - scaledProgress * 2))));
          }
      } else if (edges[2] >= screenSize/2 - edges[1]) {
          int startEdge = edges[2] + edges[1] - scaledProgress;
          int endEdge = edges[0] + startEdge - scaledProgress;
          service.hud.setAreaMetrics
              (
                cornerIdx,
                -1,
                scaledProgress,
                -1
              );
          // the start edge would go past the new maximum
          if (startEdge > screenSize - scaledProgress * 2) {
            startEdge = screenSize - scaledProgress * 2;
            int endEdgeCandidate = endEdge - maxValue + scaledProgress;
            // setProgress with an unchanged value fires no callback, so the frame and hud are
            // updated here directly.
            if (endBar.getProgress() == endEdge) {
              frame.setEndEdge(endEdge);
              service.hud.setAreaMetrics(cornerIdx, endEdgeCandidate, -1,
                  -1);
            } else {
              endBar.setProgress(endEdge);
            }
            if (startBar.getProgress() == startEdge) {
              frame.setStartEdge(startEdge);
              service.hud.setAreaMetrics(cornerIdx, -1, -1, startEdge);
            } else {
              startBar.setProgress(startEdge);
            }
            service.hud.setAreaMetrics(cornerIdx, scaledProgress, scaledProgress,
                screenSize - scaledProgress * 2);
          } else {
            service.hud.setAreaMetrics(cornerIdx, -1, -1, startEdge);
            if (endBar.getProgress() == endEdge) {
              // hud sets, but still need to sync config representation
              frame.setEndEdge(endEdge);
              service.hud.setAreaMetrics(cornerIdx, endEdge - startEdge + scaledProgress, -1,
                  -1);
            } else {
              endBar.setProgress(endEdge);
            }
            startBar.setProgress(startEdge);
          }
    } else {
        // Area in the middle: the end edge moves back by twice the width change, so start 100,
        // length 120 and width 20 to 30 give 200 - 20 = 180. The result is capped at the bar max,
        // with length set to screenSize minus the width.
        service.hud.setAreaMetrics(cornerIdx, -1, scaledProgress, -1);
        
        int edgeOverlap = edges[2] + edges[0] - edges[1];
        int invWidth = scaledProgress - edges[1];
        int overlapRemainder = edgeOverlap - invWidth * 2;
        if (overlapRemainder >= screenSize - scaledProgress * 2) {
          overlapRemainder = screenSize - scaledProgress * 2;
          service.hud.setAreaMetrics
              (
                cornerIdx,
                screenSize - scaledProgress,
                -1,
                -1
              );
          frame.setEndEdge(overlapRemainder);
        }
        endBar.setProgress(Math.round((float)overlapRemainder * endBar.getMax() / (screenSize - scaledProgress * 2)));
     }
    }
  }

  public void onStartTrackingTouch(SeekBar seekBar)
  {
    frame.setConfigEdge(3);
  }

  public void onStopTrackingTouch(SeekBar seekBar)
  {
    frame.setConfigEdge(0);
  }
}
