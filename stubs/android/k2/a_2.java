// Stand-in for a React Native package registered by MainApplication whose native side is not
// part of this app: it adds no modules and no views.
package k2;

import com.facebook.react.ReactPackage;

public class a_2 implements ReactPackage {
    public a_2(int variant) {
    }
}
