// Stand-in for ML Kit's model download conditions: there is no model to download on this machine.
package com.google.mlkit.common.model

class DownloadConditions private constructor() {
  class Builder {
    fun build() = DownloadConditions()
  }
}
