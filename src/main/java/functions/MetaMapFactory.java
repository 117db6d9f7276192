package functions;

import com.meldetro.utils.datasource.CsvUtilsManager;

import java.util.function.Function;

/**
 * Makes the meta-attribute map of a data source. The argument must be a String.
 */
public final class MetaMapFactory implements Function {

    @Override
    public final Object apply(Object object) {
        return CsvUtilsManager.metaAttributesMapFor(
                (String) object);
    }
}
