package com.dralera.android.service;

import android.widget.SeekBar;

import com.dralera.android.widget.CornerConfigFrame;

final class TriggerWidthSeekListener implements SeekBar.OnSeekBarChangeListener
{
  final int cornerIdx;
  final int screenSize;
  final SeekBar bar;
  final SeekBar bar1;
  final SeekBar bar2;
  final CornerConfigFrame frame;
  final CsService service;

  TriggerWidthSeekListener(CsService svc, CornerConfigFrame frame, SeekBar bar, int idx, SeekBar bar1, int size, SeekBar bar2)
  {
    service = svc;
    this.frame = frame;
    this.bar = bar;
    cornerIdx = idx;
    this.bar1 = bar1;
    screenSize = size;
    this.bar2 = bar2;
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
      bar2.setMax(maxValue);
      bar1.setMax(maxValue);
      if (edges[0] + edges[2] < screenSize/2) {
          int endEdge = edges[2] + edges[0] - scaledProgress;
          service.hud.setAreaMetrics
              (
                cornerIdx,
                -1,
                scaledProgress,
                -1
              );
          if (endEdge < 0) {
            bar2.setProgress(0);
            service.hud.setAreaMetrics(cornerIdx, scaledProgress, scaledProgress, -1);
          } else {
            bar1.setProgress(Math.round(((float)endEdge * bar1.getMax() / (screenSize - scaledProgress * 2))));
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
            if (bar1.getProgress() == endEdge) {
              frame.setEndEdge(endEdge);
              service.hud.setAreaMetrics(cornerIdx, endEdgeCandidate, -1,
                  -1);
            } else {
              bar1.setProgress(endEdge);
            }
            if (bar2.getProgress() == startEdge) {
              frame.setStartEdge(startEdge);
              service.hud.setAreaMetrics(cornerIdx, -1, -1, startEdge);
            } else {
              bar2.setProgress(startEdge);
            }
            service.hud.setAreaMetrics(cornerIdx, scaledProgress, scaledProgress,
                screenSize - scaledProgress * 2);
          } else {
            service.hud.setAreaMetrics(cornerIdx, -1, -1, startEdge);
            if (bar1.getProgress() == endEdge) {
              // hud sets, but still need to sync config representation
              frame.setEndEdge(endEdge);
              service.hud.setAreaMetrics(cornerIdx, endEdge - startEdge + scaledProgress, -1,
                  -1);
            } else {
              bar1.setProgress(endEdge);
            }
            bar2.setProgress(startEdge);
          }
    } else {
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
        bar1.setProgress(Math.round((float)overlapRemainder * bar1.getMax() / (screenSize - scaledProgress * 2)));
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
