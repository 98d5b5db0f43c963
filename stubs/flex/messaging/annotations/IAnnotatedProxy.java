// Stand-in for the Flex remoting marker interface IAnnotatedProxy.
package flex.messaging.annotations;

public interface IAnnotatedProxy {
}
