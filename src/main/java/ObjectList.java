import java.util.Vector;

/** A list of objects. */
public final class ObjectList extends Vector {
}
