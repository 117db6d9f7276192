// Stand-in for React Native's JavaScriptModule: the marker of an interface implemented in JS.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
