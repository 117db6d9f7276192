// Stand-in for a React Native package registered by MainApplication whose native side is not
// part of this app: it adds no modules and no views.
package r1;

import com.facebook.react.ReactPackage;

public class f_2 implements ReactPackage {
    public f_2(int variant) {
    }
}
