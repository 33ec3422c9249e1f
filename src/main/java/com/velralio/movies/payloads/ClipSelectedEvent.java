/*
 * Payload carrying a single selected Clip in a public field.
 */
package com.velralio.movies.payloads;

import com.velralio.movies.data.models.Clip;

public final class ClipSelectedEvent
{
  public Clip clip;

  public ClipSelectedEvent(final Clip clip)
  {
    this.clip = clip;
  }
}
