package androidx.databinding;

/**
 * Stand-in for the mapper the binding compiler generates, which DataBindingUtil creates at start:
 * it hands on to the app's own mapper, com.qualaro.robin.DataBinderMapperImpl, loaded by name the
 * way a feature module's mapper is (so this stand-in does not depend on the app's sources).
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {

    DataBinderMapperImpl() {
        addMapper("com.qualaro.robin");
    }
}
