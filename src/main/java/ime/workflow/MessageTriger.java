/*
 * An empty public class with no fields or methods.
 */
package ime.workflow;

public class MessageTriger {
}
