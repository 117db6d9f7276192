// Stand-in for a React Native package registered by MainApplication whose native side is not
// part of this app: it adds no modules and no views.
package l5;

import com.facebook.react.ReactPackage;

public class h_2 implements ReactPackage {
}
