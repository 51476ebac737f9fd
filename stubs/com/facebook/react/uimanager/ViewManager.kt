// Stand-in for React Native's ViewManager: the app registers no custom views.
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
