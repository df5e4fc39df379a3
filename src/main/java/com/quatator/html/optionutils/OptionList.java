package com.quatator.html.optionutils;

import com.quatator.locale.ResourceBundleName;
import com.quatator.product.locale.IResourceBundleInfoProvider;
import com.quatator.product.locale.ResourceBundleAssistant;
import com.quatator.product.locale.ResourceBundleEntry;
import com.quatator.resource.IResourceVersionProvider;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceType;
import com.quatator.resource.ResourceVersionProviderStore;
import com.quatator.trandef.ITransactionEntity;
import com.quatator.trandef.Transaction;
import com.quatator.version.VersionNumber;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONArray;

/**
 * A list of options representing option tags in an HTML select element.
 */
public class OptionList implements List<OptionEntry>, IResourceBundleInfoProvider, Serializable {

	/**
	 * Resource Bundle name information that is considered NULL for non-localized applications.
	 */
	private static final class ResourceBundleInfo implements Serializable {

		private static final long serialVersionUID = 5539177408640033320L;
		/**
		 * The name of the resource bundle that this option list corresponds to.
		 */
		private final ResourceBundleName resourceBundleName;
		/**
		 * The resource bundle name key the corresponds to this resource bundle
		 */
		private final ResourceEntityKey resourceBundleNameKey;

		/**
		 * Constructor
		 *
		 * @param resourceBundleName the resource bundle name
		 * @param resourceBundleNameKey the resource bundle key
		 */
		private ResourceBundleInfo(ResourceBundleName resourceBundleName, ResourceEntityKey resourceBundleNameKey) {
			this.resourceBundleName = resourceBundleName;
			this.resourceBundleNameKey = resourceBundleNameKey;

		}

	};

	/**
	 * Shared by every list that has no resource bundle. getResourceBundleName and
	 * getResourceBundleNameKey return null for it.
	 */
	private static final ResourceBundleInfo NULL_RESOURCE_BUNDLE_INFO = new ResourceBundleInfo(null, null);

	/**
	 * A composite key that is expected to uniquely identify this option list among
	 * all other option list defined for this product.
	 *
	 */
	public static final class Key extends ResourceEntityKey {

		private static final long serialVersionUID = 652098711L;
        private static final String KEY_DELIMITER = "|";

		/**
		 * Construct a new key from its string representation. A fourth part, when present,
		 * is taken as the version.
		 *
		 * @param keyString
		 *            the string representation of the key
		 */
		public Key(String keyString) {
			super(keyString, null);
			// A fourth part arrives as a String and is replaced by a VersionNumber. With no fourth
			// part, the version comes from the resource version provider or the default.
			if (getPartCount() > 3) {
                String versionValue = (String) removePart(3);
                addPart(new VersionNumber(versionValue));
            }
			else {
				setVersion();
			}
		}

		/**
		 * Constructs a key from the transaction entity key prefix of reader/source/target and
		 * a version specified explicitly.
		 *
		 * @param first3Parts First three parts representing reader, source and target
		 * @param version the version number to use as the fourth part of the key.
		 */
		public Key(String first3Parts, VersionNumber version) {
			super(first3Parts, null);
			setVersion(version);
		}

		/**
		 * Constructs a key having the name reader, source and target named with the string
		 * parameters provided.
		 *
		 * @param reader
		 * @param source
		 * @param target
		 */
		public Key(String reader, String source, String target) {
			this(reader, source, target, null);
		}

		/**
		 * Constructs a key having the name reader, source,target and version named with the
		 * string or other parameters provided.
		 *
		 * @param reader the reader of the option list.
		 * @param source the source of the option list.
		 * @param target the target of the option list.
		 * @param version
		 */
		public Key(String reader, String source, String target, VersionNumber version) {
			addPart(reader);
			addPart(source);
			addPart(target);
			// A null version is resolved through the resource version provider, falling back to
			// the default version.
			if (version != null) addPart(version);
			else setVersion();
		}

		/**
		 * Return the reader represented by this key.
		 *
		 * @return the reader
		 */
		public String getReader() {
			return getPart(0);
		}

		/**
		 * Set the reader represented by this key to the string provided.
		 *
		 * @param reader
		 */
		public void setReader(String reader) {
			setPart(reader, 0);
		}

		/**
		 * Returns true if the instance of this key contains a reader designated as a dynamic reader.
		 *
		 * @return true or false
		 */
   	    public boolean isDynamicReader() {
   		  // The reader must be non-null here, or equals throws NullPointerException. The match is
   		  // case-sensitive.
   		  return getReader().equals("dynamic");
   	    }

   	    /**
   	     * Returns true if the instance of this key contains a reader designated as a custom reader.
   	     *
   	     * @return true or false
   	     */
 	     public boolean isCustomReader() {
   		  return getReader().equals("custom");
   	     }

   	     /**
		 * Returns true if the instance of this key represents a static option list - one that
		 * doesn't use a dynamic or custom reader.
		 *
		 * @return true for a static list, false for one that uses a dynamic or custom reader.
		 */
		public boolean isStatic() {
			// A null reader throws from isCustomReader before isDynamicReader is reached.
			return !isCustomReader() && !isDynamicReader();
		}

		/**
		 * The source attribute of this Instance.
		 *
		 * @return Instance source attribute.
		 */
		public String getSource() {
			return getPart(1);
		}

		/**
		 * Set the source attribute value of this Instance to a specific value.
		 *
		 * @param value set the source attribute to this value.
		 */
		public void setSource(String value) {
			setPart(value, 1);
		}

        /**
		 * The target attribute of this Instance.
		 *
		 * @return Instance target attribute.
		 */
		public String getTarget() {
			return getPart(2);
		}

		/**
		 * Set the target attribute value of this Instance to a specific value.
		 *
		 * @param value set the target attribute to this value.
		 */
		public void setTarget(String value) {
			setPart(value, 2);
		}

		/**
		 * Parse the string representation of a key into one or more key objects.
		 *
		 * @param keyStrings
		 * @return
		 */
		public static List<Key> parse(String keyStrings) {
			// String.split takes a regular expression, so the bar is escaped. An unescaped "|" is
			// an empty alternation and would split between every character. Example: "x|y|z"
			// yields three keys. Trailing empty pieces are dropped, and an empty string still
			// yields one Key built from "".
			String[] keys = keyStrings.split("\\" + KEY_DELIMITER);
			List<Key> keyList = new ArrayList<>(keys.length);

			for (int ix = 0; ix < keys.length; ix++) {
				keyList.add(new Key(keys[ix]));
			}

			return keyList;
		}

		/**
		 * Construct a vertical bar delimited string of key parts from the keys contained in
		 * keyList
		 *
		 * @param keys
		 * @return the string of key parts
		 */
		public static String reverseParse(List<Key> keys) {

			// This is the inverse of parse: bars go only between keys, so an empty list gives ""
			// and a single key gives its asString with no bar.
			Iterator<Key> it = keys.iterator();
			StringBuffer keyStringList = new StringBuffer();

			while (it.hasNext()) {
				if (keyStringList.length() > 0) {
					keyStringList.append(KEY_DELIMITER);
				}

				Key key = it.next();
				keyStringList.append(key.asString());

			}

			return keyStringList.toString();
		}

		/**
		 * Sets the version for this key based on the version the parent transaction holds
		 * for the source attribute.
		 *
		 * @param transactionEntity
		 */
		public void setVersion(ITransactionEntity transactionEntity) {
			Transaction transaction = Transaction.getParentEntityByType(transactionEntity,
					Transaction.class);
			// Without a parent Transaction the version is left unchanged. A transaction with no
			// version for this source falls back to the provider or default.
			if (transaction != null) {
				VersionNumber version = transaction.getVersionForResource(getSource());
				if (version == null)
					setVersion();
				else
					setVersion(version);
			}
		}

		/**
		 * Sets the version provided by the resource version provider for the reader,
		 * falling back to the default version.
		 */
		private void setVersion() {

			IResourceVersionProvider resourceVersionProvider = ResourceVersionProviderStore.getResourceVersionProvider();

			VersionNumber version = null;

			if (resourceVersionProvider != null) {
				// Looked up by the reader part at index 0, not by the source.
				version = resourceVersionProvider.getVersionForResource(getPart(0));
			}

			// Applies when there is no provider or the provider has no version for this reader.
			if (version == null)
				version = VersionNumber.getDefaultVersion();

			setVersion(version);

		}
	}

	private Key key;
	private final String title;
	private final String description;
	private final List<OptionEntry> optionEntries;
	/**
	 * Keyed by option value for findFirstPrecise. It is transient, so readObject rebuilds it.
	 * Every add, remove, set and clear below updates it together with optionEntries. When two
	 * entries share a value, the one added last is the one found.
	 */
	private transient Map<String, OptionEntry> lookupMap = new HashMap<>();
	private static final long serialVersionUID = -8765431L;

	/**
	 * The name and resource key that corresponds to this option list.
	 */
	private final ResourceBundleInfo resourceBundleInfo;

	/**
	 * Constructor. Creates an empty HTML option list.
	 */
	public OptionList() {
		this(0);
	}

	/**
	 * Constructor. Creates an empty option list.
	 *
	 * @param key the key uniquely identifying the list.
	 * @param title
	 * @param description
	 */
	public OptionList(Key key, String title, String description) {

		this(key, title, description, 0);

	}

	/**
	 * Constructor. Creates an empty option list with sufficient space to held the
	 * number of elements described by initialCapacity.
	 *
	 * @param initialCapacity a value that estimates the number of elements ultimately
	 * 			intended to be held by this list.
	 */
	public OptionList(int initialCapacity) {
		this(null, null, null, initialCapacity);
	}

	/**
	 * Constructor. Creates an empty option list.
	 *
	 * @param key
	 * @param title
	 * @param description
	 */
    private OptionList(Key key, String title, String description, int initialCapacity) {
        this.key = key;
        this.title = title;
        this.description = description;
        this.optionEntries = new ArrayList<>(initialCapacity);
        // Resource bundle info is fixed here from the constructor key. setKey does not recompute
        // it.
        this.resourceBundleInfo = initializeResourceBundleInfo(key);

    }

	/**
	 * Constructs a new {@code OptionList} from an existing {@code OptionList}
	 * parameter.
	 *
	 * @param src
	 *            {@code OptionList}
	 */
	public OptionList(OptionList src) {
		// Presized to the source's size. addAll then fills both the list and the lookup map in the
		// source's order.
		this(src.key, src.title, src.description, src.optionEntries.size());
		addAll(src.optionEntries);
	}

	/**
	 * Initialize resource bundle information.
	 *
	 * @param key
	 * @return ResourceBundleInfo instannce
	 */
	private ResourceBundleInfo initializeResourceBundleInfo(Key key) {
		// With no locale awareness or no key, the list shares NULL_RESOURCE_BUNDLE_INFO, and both
		// resource bundle getters return null.
		if (ResourceBundleAssistant.isLocaleAware() && key != null) {
			ResourceBundleAssistant rba = ResourceBundleAssistant.getInstance();
			ResourceEntityKey resourceBundleNameKey = rba.createResourceBundleNameKey(ResourceType.OPTION_LIST, key.getSource());
			ResourceBundleName resourceBundleName = rba.register(resourceBundleNameKey);
			return new ResourceBundleInfo(resourceBundleName, resourceBundleNameKey);
		}
		return NULL_RESOURCE_BUNDLE_INFO;
	}

	/**
	 * Returns the entries of this list in their string form.
	 *
	 * @return a list holding the string form of each OptionEntry.
	 */
	public List<String> asOldStyleList() {
		// Presized to size(). The strings keep the list's order.
		List<String> oldStyleList = new ArrayList<>(size());
		Iterator<OptionEntry> it = iterator();
		while (it.hasNext()) {
			OptionEntry entry = it.next();
			oldStyleList.add(entry.asString());
		}
		return oldStyleList;
	}

	/**
	 * Return the key for this option list
	 *
	 * @return the key
	 */
	public Key getKey() {
		return key;
	}

	/**
	 * Set the key for this option list to the key provided.
	 *
	 * @param key the key
	 */
	public void setKey(OptionList.Key key) {
		// Only the key changes. The resource bundle name and key keep what the constructor derived
		// from the original key.
		this.key = key;
	}

	/**
	 * Return the title attached to the option list, when one exists.
	 *
	 * @return title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Returns the description attached to the option list, when one exists.
	 *
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Locates the entry whose value matches the searchValue parameter precisely
	 * including case exactness.
	 *
	 * @param searchValue
	 *            the value as a string to match.
	 * @return {@code OptionEntry} the match, or null when there is none
	 */
	public OptionEntry findFirstPrecise(String searchValue) {
		// Null returns null without touching the map. Otherwise it is a single exact,
		// case-sensitive map lookup rather than a list scan.
		if (searchValue == null) {
			return null;
		}
		return lookupMap.get(searchValue);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.List#add(java.lang.Object)
	 */
	@Override
	public boolean add(OptionEntry optionEntry) {
		addEntryToLookupMap(optionEntry);
		return optionEntries.add(optionEntry);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.List#add(int, java.lang.Object)
	 */
	@Override
	public void add(int index, OptionEntry optionEntry) {
		addEntryToLookupMap(optionEntry);
		optionEntries.add(index, optionEntry);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.List#addAll(java.util.Collection)
	 */
	@Override
	public final boolean addAll(Collection<? extends OptionEntry> optionEntries) {
		// Final because the copy constructor calls it. An override would run before a subclass's
		// own fields were set.
		addAllEntriesToLookupMap(optionEntries);
		return this.optionEntries.addAll(optionEntries);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.List#addAll(int, java.util.Collection)
	 */
	@Override
	public boolean addAll(int index, Collection<? extends OptionEntry> optionEntries) {
		addAllEntriesToLookupMap(optionEntries);
		return this.optionEntries.addAll(index, optionEntries);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.List#clear()
	 */
	@Override
	public void clear() {
		optionEntries.clear();
		lookupMap.clear();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.List#contains(java.lang.Object)
	 */
	@Override
	public boolean contains(Object optionEntry) {
		return optionEntries.contains(optionEntry);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.List#containsAll(java.util.Collection)
	 */
	@Override
	public boolean containsAll(Collection<?> optionEntries) {
		return this.optionEntries.containsAll(optionEntries);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.List#get(int)
	 */
	@Override
	public OptionEntry get(int index) {
		return optionEntries.get(index);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.List#indexOf(java.lang.Object)
	 */
	@Override
	public int indexOf(Object optionEntry) {
		return optionEntries.indexOf(optionEntry);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.List#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		return optionEntries.isEmpty();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.List#iterator()
	 */
	@Override
	public Iterator<OptionEntry> iterator() {
		return entriesView().iterator();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.List#lastIndexOf(java.lang.Object)
	 */
	@Override
	public int lastIndexOf(Object optionEntry) {
		return optionEntries.lastIndexOf(optionEntry);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.List#listIterator()
	 */
	@Override
	public ListIterator<OptionEntry> listIterator() {
		return entriesView().listIterator();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.List#listIterator(int)
	 */
	@Override
	public ListIterator<OptionEntry> listIterator(int index) {
		return entriesView().listIterator(index);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.List#remove(java.lang.Object)
	 */
	@Override
	public boolean remove(Object optionEntry) {
		removeEntryFromLookupMap((OptionEntry) optionEntry);
		return optionEntries.remove(optionEntry);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.List#remove(int)
	 */
	@Override
	public  OptionEntry remove(int index) {
		OptionEntry removedEntry = optionEntries.remove(index);
		removeEntryFromLookupMap(removedEntry);
		return removedEntry;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.List#removeAll(java.util.Collection)
	 */
	@Override
	public boolean removeAll(Collection<?> optionEntries) {
		// Bulk removal does not report which entries went, so the map is rebuilt from the
		// surviving entries in list order. A value shared by several survivors maps to the last of
		// them, as with add.
		boolean changed = this.optionEntries.removeAll(optionEntries);
		if(changed) {
			lookupMap.clear();
			addAllEntriesToLookupMap(this.optionEntries);
		}
		return changed;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.List#retainAll(java.util.Collection)
	 */
	@Override
	public boolean retainAll(Collection<?> optionEntries) {
		// Same rebuild as removeAll. Survivors are reindexed in list order, so the last entry with
		// a given value wins.
		boolean changed = this.optionEntries.retainAll(optionEntries);
		if(changed) {
			lookupMap.clear();
			addAllEntriesToLookupMap(this.optionEntries);
		}
		return changed;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.List#set(int, java.lang.Object)
	 */
	@Override
	public OptionEntry set(int index, OptionEntry element) {
		// The replaced entry's value is removed before the new one is added. When both share a
		// value, the reverse order would drop the new entry from the map. A null on either side is
		// skipped, so getValue is never called on null.
		OptionEntry replacedEntry = optionEntries.set(index, element);
		if (replacedEntry != null) {
			removeEntryFromLookupMap(replacedEntry);
		}
		if (element != null) {
			addEntryToLookupMap(element);
		}
		return replacedEntry;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.List#size()
	 */
	@Override
	public int size() {
		return optionEntries.size();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.List#subList(int, int)
	 */
	@Override
	public List<OptionEntry> subList(int fromIndex, int toIndex) {
		return entriesView().subList(fromIndex, toIndex);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.List#toArray()
	 */
	@Override
	public Object[] toArray() {
		return optionEntries.toArray();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.List#toArray(T[])
	 */
	@Override
	public <T> T[] toArray(T[] a) {
		return optionEntries.toArray(a);
	}

    /*
     * (non-Javadoc)
     * @see com.quatator.product.locale.IResourceBundleInfoProvider#getEntries()
     */
    @Override
    public List<ResourceBundleEntry> getEntries() {
        // Builds a new list on every call, one entry per option in list order, each naming this
        // list as its provider.
        List<ResourceBundleEntry> entries = new LinkedList<>();
        for (OptionEntry optionEntry : optionEntries) {
            ResourceBundleEntry rbEntry = new ResourceBundleEntry(optionEntry.getEntryKey(),
                    optionEntry.getDisplayText(), this);
            entries.add(rbEntry);
        }
        return entries;
    }

	/*
	 * (non-Javadoc)
     * @see com.quatator.product.locale.IResourceBundleInfoProvider#getResourceBundleName()
	 */
    @Override
    public ResourceBundleName getResourceBundleName() {
    	return resourceBundleInfo.resourceBundleName;
    }

	/*
	 * (non-Javadoc)
     * @see com.quatator.product.locale.IResourceBundleInfoProvider#getResourceBundleNameKey()
	 */
    @Override
    public ResourceEntityKey getResourceBundleNameKey() {
    	return resourceBundleInfo.resourceBundleNameKey;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return optionEntries.toString();
	}

    public JSONArray getJSONArray() {
        JSONArray jsonArray = new JSONArray();
        for (OptionEntry entry : optionEntries) {
            // One JSON object per entry, in list order. An empty list gives an empty array.
            jsonArray.put(entry.getJSONObject());
        }
        return jsonArray;
    }

    private void addEntryToLookupMap(OptionEntry optionEntry) {
		lookupMap.put(optionEntry.getValue(), optionEntry);
	}

	private void removeEntryFromLookupMap(OptionEntry optionEntry) {
		lookupMap.remove(optionEntry.getValue());
	}

	/**
	 * A view of the entries whose changes keep the lookup map up to date, so that changes made
	 * through an iterator, list iterator or sub-list reach it too. Add and remove go through this
	 * list's own; set rebuilds the map as removeAll does, since a sort sets entries that are, for a
	 * moment, in the list twice.
	 */
	private List<OptionEntry> entriesView() {
		return new AbstractList<OptionEntry>() {
			@Override
			public OptionEntry get(int index) {
				return optionEntries.get(index);
			}

			@Override
			public int size() {
				return optionEntries.size();
			}

			@Override
			public OptionEntry set(int index, OptionEntry element) {
				OptionEntry replacedEntry = optionEntries.set(index, element);
				lookupMap.clear();
				addAllEntriesToLookupMap(optionEntries);
				return replacedEntry;
			}

			@Override
			public void add(int index, OptionEntry element) {
				OptionList.this.add(index, element);
			}

			@Override
			public OptionEntry remove(int index) {
				return OptionList.this.remove(index);
			}
		};
	}

	private void addAllEntriesToLookupMap(Collection<? extends OptionEntry> optionEntries) {
		for(OptionEntry optionEntry:optionEntries) {
			addEntryToLookupMap(optionEntry);
		}
	}

	/**
	 * Get the lookup map.
	 *
	 * @return a map
	 */
	public Map<String, OptionEntry> getLookupMap() {
		// Returns the live map, not a copy. Changes made to it are not mirrored in the list.
		return lookupMap;
	}

	/**
	 * Define a custom serialization function for the option list.
	 *
	 * @param in the input stream to read from.
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void readObject(ObjectInputStream in)
	     throws IOException, ClassNotFoundException {
	         in.defaultReadObject();
	         // Field initializers do not run on deserialization, so this transient map is null
	         // until it is recreated here. defaultReadObject must come first so that optionEntries
	         // is populated before the loop reads it.
	         lookupMap = new HashMap<>();
	         for (OptionEntry optionEntry : optionEntries) {
	        	 // Links each restored entry to this deserialized instance before indexing it by
	        	 // value.
	        	 optionEntry.setOriginalContainer(this);
	        	 addEntryToLookupMap(optionEntry);
	         }
	}

}
