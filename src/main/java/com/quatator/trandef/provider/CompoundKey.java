package com.quatator.trandef.provider;

import com.quatator.key.MultiPartKey;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A multi part key whose parts may each carry a set of entity classes.
 */
public class CompoundKey extends MultiPartKey implements Cloneable {

  /**
   * The default delimiter for compound keys.
   */
  public static final String DEFAULT_DELIMITER = "/"; //$NON-NLS-1$

  /**
   * The serial version UID.
   */
  private static final long serialVersionUID = -583682952549302316L;

  /**
   * Whether the receiver may be modified
   */
  private boolean mutable = true;

  /**
   * Whether this compound key should intern its subkeys as they are added.
   */
  private final boolean shouldIntern;

  /**
   * Shared set representing the absence of classes.
   */
  public static final Set<String> NULL_CLASSES = new HashSet<>();
  
  /**
   * Holds the class sets per part, sharing preallocated lists while no
   * substantive classes have been assigned.
   */
  private static final class EntityClassSetList implements Serializable {

    /**
     * The serial version UID.
     */
    private static final long serialVersionUID = -4835530826717998772L;

    /**
     * Shared lists of {@link CompoundKey#NULL_CLASSES} entries, indexed by their
     * number of entries.
     */
    private static final List<?>[] EMPTY_LISTS = {
        allocateEmpty(0), allocateEmpty(1), allocateEmpty(2), allocateEmpty(3),
        allocateEmpty(4)
    };

    /**
     * Helper function to allocate empty lists of desired size
     *
     * @param size
     *          The desired size for the list
     * @return The list filled with {@link CompoundKey#NULL_CLASSES}
     */
    private static List<Set<String>> allocateEmpty(int size) {
        // Every entry is the same NULL_CLASSES instance, not a copy.
        List<Set<String>> emptyList = new ArrayList<>();
        for (int ix = 0; ix < size; ix++) {
          emptyList.add(CompoundKey.NULL_CLASSES);
        }
        return emptyList;
    }

    /**
     * The classes pertaining to the parts of a compound key.
     */
    private List<Set<String>> classes = (List<Set<String>>) EntityClassSetList.EMPTY_LISTS[0];

    /**
     * Whether the list is one of the shared empty lists, or contains no
     * substantive classes.
     *
     * @return Whether the receiver list is empty
     */
    private boolean isEmpty() {
      if (classes.isEmpty()) {
        return true;
      } else {
        // Check against the shared empty list of the same size
        if (classes.size() < EMPTY_LISTS.length) {
          // Identity check: one of the shared lists counts as empty without scanning it.
          final List<?> emptyList =  EMPTY_LISTS[classes.size()];
          if (classes == emptyList) {
            return true;
          }
        }
        // Otherwise the list is empty when every entry is NULL_CLASSES or an empty set. A private
        // list of such entries also counts as empty, so setClasses may swap or rebuild it.
        boolean isEmpty = true;
        for (Set<String> classSet : classes) {
          isEmpty = CompoundKey.NULL_CLASSES == classSet || classSet.isEmpty();
          if (!isEmpty) {
            break;
          }
        }
        return isEmpty;
      }
    }

    /**
     * Return whether the receiver has substantive classes.
     *
     * @return Whether the receiver has substantive classes
     */
    private boolean hasSubstantiveClasses() {
      return !isEmpty();
    }

    /**
     * Assign a set of classes to a given part index, extending the underlying
     * list as required.
     *
     * @param index
     *          The 0-based part index on which to assign the classes.
     * @param classes
     *          The set of classes to assign. When null, the list is only
     *          extended.
     */
    private void setClasses(int index, Set<String> classes) {
        // Storing NULL_CLASSES while nothing is substantive only needs a longer shared list. For
        // example, index 2 selects EMPTY_LISTS[3], whose three entries cover parts 0 to 2. From
        // index 4 on, no shared list is long enough.
        if (classes == CompoundKey.NULL_CLASSES && isEmpty() && index + 1 < EMPTY_LISTS.length) {
            // Nothing substantive yet: use the shared empty list of the needed size
            this.classes = (List<Set<String>>) EntityClassSetList.EMPTY_LISTS[index + 1];
        } else {
            // Shared lists are never modified, so a private list of index entries is made first,
            // and the loop below grows it to index + 1. Any longer run of empty entries in the old
            // list is dropped; getClasses still answers NULL_CLASSES past the end.
            if ( isEmpty() ) {
                // Replace a shared list with a private one before modifying it
                List<Set<String>> newList = allocateEmpty(index);
                this.classes = newList;
            }

            // Pads with NULL_CLASSES so that set(index) below is in range.
            for ( int toAdd = this.classes.size(); toAdd < index + 1; ++toAdd ) {
                this.classes.add(CompoundKey.NULL_CLASSES);
            }

            // A null set only extends the list. The stored Set is the caller's instance, not a
            // copy.
            if ( classes != null ) {
                this.classes.set(index, classes);
            }
        }
    }

    /**
     * Obtain the set of classes at a given index
     *
     * @param index
     *          The index position to access
     * @return The set of classes present
     */
    public Set<String> getClasses(int index) {
      // Indexes past the end read as NULL_CLASSES, so callers may ask for any part index.
      if ( index >= this.classes.size() ) {
        return CompoundKey.NULL_CLASSES;
      } else {
        return classes.get(index);
      }
    }

    /**
     * Copy the class sets of another list into the receiver.
     *
     * @param src
     *          The list to copy from.
     */
    private void copyClasses(EntityClassSetList src) {
      final List<Set<String>> allClasses = src.classes;
      
      int index = 0;
      for ( Set<String> theClasses : allClasses ) {
        // Goes through setClasses so that NULL_CLASSES entries keep using the shared lists. The
        // Set instances themselves end up shared with the source.
        setClasses(index, theClasses);
        ++index;
      }
    }

    @Override
    public String toString() {
      StringBuilder stateAsString = new StringBuilder("EntityClassSetList ["); //$NON-NLS-1$
      stateAsString.append("hasSubstantiveClasses = "); //$NON-NLS-1$
      stateAsString.append(this.hasSubstantiveClasses());
      stateAsString.append(", "); //$NON-NLS-1$
      stateAsString.append("classes = "); //$NON-NLS-1$
      stateAsString.append(this.classes);
      stateAsString.append("]"); //$NON-NLS-1$
      return stateAsString.toString();
    }

    /**
     * Restore sharing of the empty lists after deserialization.
     */
    private void readObject(ObjectInputStream inputStream) throws IOException,
        ClassNotFoundException {

      inputStream.defaultReadObject();
      
      // Deserialization yields new list and set objects, so identity with EMPTY_LISTS is lost. An
      // empty list of a size that has a shared instance is swapped back to it. The entries read
      // back are fresh empty sets rather than NULL_CLASSES, which isEmpty still treats as empty.
      if ( this.isEmpty() && classes.size() < EMPTY_LISTS.length ) {
        this.classes = (List<Set<String>>) EntityClassSetList.EMPTY_LISTS[classes.size()];
      }
    }

  }

  /**
   * The class sets of the parts.
   */
  private EntityClassSetList entityClassSetList = new EntityClassSetList();

  /**
   * Constructs an empty key with the default delimiter.
   */
  public CompoundKey() {
    // Subkeys are not interned by default.
    this(false);
  }

  /**
   * Constructs an empty key with the default delimiter.
   *
   * @param shouldIntern  Whether the compound key should intern its
   *        subkeys as they are added.
   */
  public CompoundKey(boolean shouldIntern) {
    super(CompoundKey.DEFAULT_DELIMITER);
    this.shouldIntern = shouldIntern;
  }

  /**
   * Constructor with a string key in it - constructs the subkeys based
   * on the key string
   *
   * @param compoundKey
   *          The compound key in the right form
   */
  public CompoundKey(String compoundKey) {
    this(compoundKey, null);
  }

  /**
   * Constructor with a delimiter.
   * @param compoundKey
   *          A compound key in a form like AB/C/DEF.
   * @param subKeyDelimiter
   *          The subkey delimiter. If null, then
   *          CompoundKey.DEFAULT_DELIMITER is applied.
   */
  public CompoundKey(String compoundKey, String subKeyDelimiter) {
      this(compoundKey, subKeyDelimiter, false);
  }
  
  /**
   * Constructor with a delimiter
   * 
   * @param compoundKey
   *          The compound key string
   * @param subKeyDelimiter
   *          The subkey delimiter, or null for the default delimiter
   * @param shouldIntern
   *          Whether subkeys should be interned
   */
  public CompoundKey(String compoundKey, String subKeyDelimiter, boolean shouldIntern) {
    // A null delimiter falls back to DEFAULT_DELIMITER, "/".
    super( subKeyDelimiter != null ? subKeyDelimiter : CompoundKey.DEFAULT_DELIMITER);
    this.shouldIntern = shouldIntern;
    this.mutable = true;
    this.update(compoundKey);
  }

  /**
   * Copy constructor.
   *
   * @param src
   *          The source compound key to copy.
   */
  public CompoundKey(CompoundKey src) {
    super(src);
    // Copy the prior set of entity classes over
    entityClassSetList.copyClasses(src.entityClassSetList);
    this.shouldIntern = src.shouldIntern;
  }

  /**
   * Constructs a key from a transaction id and a page id, then applies the
   * given mutability.
   *
   * @param mutable
   *          Whether the generated key is mutable
   * @param tranId
   *          The id of the transaction
   * @param pageId
   *          The id of the page
   */
  public CompoundKey(boolean mutable, String tranId, String pageId) {
    // Keys built this way always intern their subkeys.
    this(true);
    addSubKey(tranId);
    addSubKey(pageId);
    // Mutability is applied only after both subkeys have been added.
    this.mutable = mutable;
  }

  /**
   * Constructs a key from a base key and one additional subkey, then applies
   * the given mutability.
   *
   * @param mutable
   *          Whether the generated key is mutable
   * @param baseKey
   *          The base key
   * @param additionalSubKey
   *          The added subkey
   */
  public CompoundKey(boolean mutable, CompoundKey baseKey, String additionalSubKey) {
    super(baseKey);
    this.shouldIntern = baseKey.shouldIntern;
    addSubKey(additionalSubKey);
    // Classes are copied after the extra subkey is appended, so they keep the base key's part
    // positions and the new part has none.
    entityClassSetList.copyClasses(baseKey.entityClassSetList);
    this.mutable = mutable;
  }

  /**
   * Add a subkey to the overall compound key
   *
   * @param subKeyValue
   *          The subkey to add
   */
  public void addSubKey( String subKeyValue ) {
    addPart( subKeyValue );
  }

  /**
   * Get the subkey at a given index (0 based)
   *
   * @param index
   *          The index requested
   *
   * @return The corresponding subkey
   */
  public String getSubKey( int index ) {
    return getPart( index );
  }

  /**
   * Get the first subkey, the transaction ID.
   *
   * @return The transaction Id
   */
  public String getTransactionId() {
    // Parts 0 to 3 hold, in order, the transaction, page, page element and field element ids.
    return getPart( 0 );
  }

  /**
   * Get the second subkey, the page ID.
   *
   * @return The page Id
   */
  public String getPageId() {
    return getPart( 1 );
  }
  
  /**
   * Get the third subkey, the page element ID.
   *
   * @return The page element ID
   */
  public String getPageElementId() {
    return getPart( 2 );
  }

  /**
   * Get the fourth subkey, the field element ID.
   *
   * @return The field element ID
   */
  public String getFieldElementId() {
    return getPart( 3 );
  }

  /**
   * Return the number of subkeys
   *
   * @return The number of subkeys
   */
  public int numSubKeys() {
    return getPartCount();
  }

  /**
   * Returns a new compound key made of the parts of both keys.
   *
   * @param  key1
   *          first part of compound key
   * @param key2
   *          second part of compound key
   * @return CompoundKey - the combined key
   */
  public static CompoundKey combine(CompoundKey key1, CompoundKey key2) {
    // The copy keeps key1's classes and is mutable whatever key1's setting. key2 contributes only
    // its parts, not its classes.
    CompoundKey bothKeys = new CompoundKey (key1); //create an editable copy of key1
    for (int ix=0; ix<key2.getPartCount(); ix++){ //just add all of the parts of key2
      bothKeys.addPart(key2.getPart(ix));
    }
    return bothKeys;
  }

  protected boolean isMutable() {
    return this.mutable;
  }

  protected boolean shouldInternPart(String part, int index) {
      // The same flag applies to every part; part and index are not consulted.
      return this.shouldIntern;
  }
  
  @Override
  public Object clone() throws CloneNotSupportedException {
    final CompoundKey clone = (CompoundKey) super.clone();
    // The clone gets its own class set list so the two keys can be changed independently
    clone.entityClassSetList = new EntityClassSetList();
    clone.entityClassSetList.copyClasses(this.entityClassSetList);
    // A clone is always mutable
    clone.mutable = true;
    return clone;
  }

  /**
   * Whether any part carries at least one class.
   *
   * @return Whether the compound key has substantive classes.
   */
  public boolean hasSubstantiveClasses() {
    // True once any part has a non-empty set other than NULL_CLASSES.
    return entityClassSetList.hasSubstantiveClasses();
  }

  /**
   * Get the classes of a part.
   *
   * @param index
   *          The part index
   * @return The set of classes defined for the given index
   */
  public Set<String> getClasses(int index) {
      return entityClassSetList.getClasses(index);
  }

  /**
   * Sets the classes of a part.
   * 
   * @param index
   *          The index
   * @param classes
   *          The set of classes for the index
   */
  public void setClasses(int index, Set<String> classes) {
    entityClassSetList.setClasses(index, classes);
  }
}
