/* Stand-in for the JSR-184 World: the root Group that Loader returns. */
package javax.microedition.m3g;

public class World extends Group
{
}
