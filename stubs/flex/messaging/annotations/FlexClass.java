// Stand-in for the Flex remoting annotation FlexClass; read only by the absent Flex layer.
package flex.messaging.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FlexClass {
	enum FlexClassType {
		RemoteObject
	}

	FlexClassType classType();
}
