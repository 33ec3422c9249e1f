/*
 * Payload holding a clip list and an index, with the list shared rather than copied.
 */
package com.velralio.movies.payloads;

import com.velralio.movies.data.models.Clip;

import java.util.ArrayList;

public final class ClipListEvent
{
  public ArrayList<Clip> clips;
  public int index;

  public ClipListEvent(final ArrayList<Clip> clips, final int index)
  {
    this.clips = clips;
    this.index = index;
  }
}
