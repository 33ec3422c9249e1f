/*
 * Payload pairing a clip list with a position; the list is kept by reference, not copied.
 */
package com.velralio.movies.payloads;

import com.velralio.movies.data.models.Clip;

import java.util.ArrayList;

public final class ClipDownloadedEvent
{
  public ArrayList<Clip> clips;
  public int position;

  public ClipDownloadedEvent(final ArrayList<Clip> clips, final int position)
  {
    this.clips = clips;
    this.position = position;
  }
}
