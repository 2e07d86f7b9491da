/*
 * Holds one subtitle cue; hasError flags a zero id or a missing start or end time.
 */
package com.lanmelia.streamcast.model.localhost

class SubtitleCue {
  var id: Int = 0
  var startTime: String? = null
  var endTime: String? = null
  var lines: MutableList<String> = arrayListOf()

  fun hasError(): Boolean {
    return id == 0 || startTime == null || endTime == null
  }
}
