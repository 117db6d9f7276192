// Stand-in for a React Native package registered by MainApplication whose native side is not
// part of this app: it adds no modules and no views.
package com.horcrux.svg;

import com.facebook.react.ReactPackage;

public class SvgPackage implements ReactPackage {
}
