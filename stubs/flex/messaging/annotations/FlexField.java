// Stand-in for the Flex remoting annotation FlexField; read only by the absent Flex layer.
package flex.messaging.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface FlexField {
	enum FlexFieldType {
		Excluded, Transient
	}

	FlexFieldType fieldType();
}
