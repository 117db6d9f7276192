// Stand-in for React Native's ViewManager: makes native views for JS components.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
