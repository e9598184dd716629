/*
 * Implements the DirContext operations that map onto the ERMA wrapper: creating entries, changing
 * attributes, searching by attributes or by filter, and handling the environment. The other
 * DirContext operations throw OperationNotSupportedException. Creating and modifying both go
 * through modify, which builds a wrapper entry, adds each modification's values through
 * addAttributeToEntry and then commits with addEntry or modifyEntry. Searches call the subclass's
 * executeSearchOperation, which can use doExecuteSearchOperation to run the query on the wrapper
 * and get a result handle. Each instance owns one wrapper and its own copy of the environment.
 */
package com.ibm.erma.jndi;

import com.ibm.itimagent.logging.Logger;
import com.ibm.log.Level;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * A JNDI DirContext over the ERMA wrapper. Entries are added with createSubcontext, changed with
 * modifyAttributes and found with search; subclasses add the processing of their target.
 */
public abstract class ERMAContext implements DirContext {
	/**
	 * Subclasses can read this copy of the environment; getEnvironment hands out clones of it,
	 * while addToEnvironment and removeFromEnvironment change it directly.
	 */
	protected Hashtable environment;
	private ERMAWrapper ermaWrapper;

	public ERMAContext(Hashtable env) {
		// A null environment becomes an empty one, and cloning keeps later changes to the caller's
		// table from reaching this context.
		environment = (env == null) ? new Hashtable() : (Hashtable) env.clone();
		ermaWrapper = new ERMAWrapper();
	}

	/**
	 * Logs the environment, all but the credentials.
	 */
	protected void dumpEnvironment() {
		for (Enumeration keys = environment.keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			// Only the value under SECURITY_CREDENTIALS is masked; every other value, including
			// the principal, is logged as it is.
			Object value = Context.SECURITY_CREDENTIALS.equals(key) ? "********" : environment.get(key);
			Logger.getInstance().logText(Level.DEBUG_MIN, this, "dumpEnvironment", key + " = " + value);
		}
	}

	protected ERMAWrapper getERMAWrapper() {
		return ermaWrapper;
	}

	/**
	 * Runs the search on the wrapper and returns its result handle.
	 */
	protected long doExecuteSearchOperation(String ermaBase, Attributes matchingAttributes, String specifiedFilter)
			throws NamingException {
		// Each attribute value becomes one {id, value} pair; e.g. cn with values a and b gives
		// {cn, a} and {cn, b}, and an attribute with no values gives a single {id, null} pair.
		Vector<String[]> match = new Vector<String[]>();
		if (matchingAttributes != null) {
			for (NamingEnumeration<? extends Attribute> en = matchingAttributes.getAll(); en.hasMore();) {
				Attribute attr = en.next();
				if (attr.size() == 0) {
					match.add(new String[] { attr.getID(), null });
				}
				for (int i = 0; i < attr.size(); i++) {
					// Values become text through String.valueOf, so a null value is sent as the
					// string "null".
					match.add(new String[] { attr.getID(), String.valueOf(attr.get(i)) });
				}
			}
		}
		Logger.getInstance().logText(Level.DEBUG_MAX, this, "doExecuteSearchOperation",
				"base=\"" + ermaBase + "\", matching=" + matchingAttributes + ", filter=" + specifiedFilter);
		// Either input may be absent: a search by attributes passes a null filter, and when
		// matchingAttributes is null an empty pair array is sent.
		long result = getERMAWrapper().search(ermaBase, match.toArray(new String[match.size()][]), specifiedFilter);
		// A zero handle is the wrapper's failure result, and it is reported as an invalid search
		// filter whatever the cause.
		if (result == 0) {
			throw new InvalidSearchFilterException(specifiedFilter);
		}
		return result;
	}

	/**
	 * Subclasses build the ERMASearch that the search methods return as their result enumeration.
	 */
	protected abstract ERMASearch executeSearchOperation(String ermaBase, Attributes matchingAttributes,
			String specifiedFilter) throws NamingException;

	/**
	 * Routine to add a single Attribute to an ERMA entry: one ERMA value a value, or the name
	 * alone when the attribute has none.
	 */
	protected void addAttributeToEntry(long entry, Attribute attr, int modificationType) throws NamingException {
		int ermaOperation = dirContextModTypeToERMAOperation(modificationType);
		// An attribute with no values is still sent once, by name with a null value; for an
		// attribute with values the flag starts as true so that the loop runs.
		boolean added = (attr.size() == 0) ? addErmaAttribute(entry, ermaOperation, attr.getID(), null) : true;
		// The loop stops at the first value the wrapper rejects, and the call then fails with
		// NamingException.
		for (int i = 0; added && i < attr.size(); i++) {
			Object value = attr.get(i);
			// Null values go to the wrapper as null, and other values as their toString text.
			added = addErmaAttribute(entry, ermaOperation, attr.getID(), (value == null) ? null : value.toString());
		}
		if (!added) {
			throw new NamingException("unable to set attribute " + attr.getID());
		}
	}

	/**
	 * ERMA operations have the DirContext codes: 1 add, 2 replace, 3 remove.
	 */
	protected int dirContextModTypeToERMAOperation(int modificationType) {
		// An identity mapping; a subclass whose target uses other codes can override it.
		return modificationType;
	}

	protected boolean addErmaAttribute(long entry, int ermaOperation, String name, String value) {
		boolean added = getERMAWrapper().addAttribute(entry, ermaOperation, name, value);
		// A rejected value is logged at the minimal debug level and reported to the caller through
		// the return value, not an exception.
		if (!added) {
			Logger.getInstance().logText(Level.DEBUG_MIN, this, "addErmaAttribute",
					"unable to add " + name + "=\"" + value + "\", operation " + ermaOperation);
		}
		return added;
	}

	private void modify(String name, ModificationItem[] mods, boolean isNew) throws NamingException {
		// Each call builds a new wrapper entry, and all modifications are staged on it before a
		// single commit.
		long entry = getERMAWrapper().createEntry(name);
		for (int i = 0; i < mods.length; i++) {
			// A failing attribute throws before the commit, so addEntry and modifyEntry are not
			// called for this request.
			addAttributeToEntry(entry, mods[i].getAttribute(), mods[i].getModificationOp());
		}
		// A failed commit is reported according to the request: creating reports the name as
		// already bound, and modifying reports it as not found.
		if (isNew ? !getERMAWrapper().addEntry(entry) : !getERMAWrapper().modifyEntry(entry)) {
			throw isNew ? new NameAlreadyBoundException(name) : new NameNotFoundException(name);
		}
	}

	private static ModificationItem[] toMods(int modOp, Attributes attrs) throws NamingException {
		Vector<ModificationItem> mods = new Vector<ModificationItem>();
		for (NamingEnumeration<? extends Attribute> en = attrs.getAll(); en.hasMore();) {
			// Every attribute gets the same operation; createSubcontext passes ADD_ATTRIBUTE (1).
			mods.add(new ModificationItem(modOp, en.next()));
		}
		return mods.toArray(new ModificationItem[mods.size()]);
	}

	public DirContext createSubcontext(String name, Attributes attrs) throws NamingException {
		modify(name, toMods(ADD_ATTRIBUTE, attrs), true);
		// Returns null; no context object is built for the new entry.
		return null;
	}

	public DirContext createSubcontext(Name name, Attributes attrs) throws NamingException {
		// The Name overloads pass the name's string form to the String overloads.
		return createSubcontext(name.toString(), attrs);
	}

	public void modifyAttributes(String name, int modOp, Attributes attrs) throws NamingException {
		modify(name, toMods(modOp, attrs), false);
	}

	public void modifyAttributes(Name name, int modOp, Attributes attrs) throws NamingException {
		modifyAttributes(name.toString(), modOp, attrs);
	}

	/**
	 * Items built by the caller can use a different operation for each attribute, unlike the
	 * single modOp above.
	 */
	public void modifyAttributes(String name, ModificationItem[] mods) throws NamingException {
		modify(name, mods, false);
	}

	public void modifyAttributes(Name name, ModificationItem[] mods) throws NamingException {
		modifyAttributes(name.toString(), mods);
	}

	public NamingEnumeration<SearchResult> search(String name, Attributes matchingAttributes) throws NamingException {
		// A search by attributes passes no filter.
		return executeSearchOperation(name, matchingAttributes, null);
	}

	public NamingEnumeration<SearchResult> search(Name name, Attributes matchingAttributes) throws NamingException {
		return search(name.toString(), matchingAttributes);
	}

	public NamingEnumeration<SearchResult> search(String name, String filter, SearchControls cons) throws NamingException {
		// A filter search passes no matching attributes.
		return executeSearchOperation(name, null, filter);
	}

	public NamingEnumeration<SearchResult> search(Name name, String filter, SearchControls cons) throws NamingException {
		return search(name.toString(), filter, cons);
	}

	public Hashtable<?, ?> getEnvironment() throws NamingException {
		// Callers get a clone, so changing it does not change this context.
		return (Hashtable) environment.clone();
	}

	public Object addToEnvironment(String propName, Object propVal) throws NamingException {
		// Returns the previous value, or null when the property was unset, as Hashtable.put does.
		return environment.put(propName, propVal);
	}

	public Object removeFromEnvironment(String propName) throws NamingException {
		return environment.remove(propName);
	}

	/**
	 * Nothing is released here, and the wrapper stays as it is.
	 */
	public void close() throws NamingException {
	}

	public String getNameInNamespace() throws NamingException {
		// Always the empty string.
		return "";
	}

	// The rest of DirContext is not offered by the ERMA wrapper.

	public NamingEnumeration<SearchResult> search(String name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException { throw new OperationNotSupportedException(); }
	public NamingEnumeration<SearchResult> search(Name name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException { throw new OperationNotSupportedException(); }
	public NamingEnumeration<SearchResult> search(String name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException { throw new OperationNotSupportedException(); }
	public NamingEnumeration<SearchResult> search(Name name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException { throw new OperationNotSupportedException(); }
	public Attributes getAttributes(String name) throws NamingException { throw new OperationNotSupportedException(); }
	public Attributes getAttributes(Name name) throws NamingException { throw new OperationNotSupportedException(); }
	public Attributes getAttributes(String name, String[] attrIds) throws NamingException { throw new OperationNotSupportedException(); }
	public Attributes getAttributes(Name name, String[] attrIds) throws NamingException { throw new OperationNotSupportedException(); }
	public void bind(String name, Object obj, Attributes attrs) throws NamingException { throw new OperationNotSupportedException(); }
	public void bind(Name name, Object obj, Attributes attrs) throws NamingException { throw new OperationNotSupportedException(); }
	public void rebind(String name, Object obj, Attributes attrs) throws NamingException { throw new OperationNotSupportedException(); }
	public void rebind(Name name, Object obj, Attributes attrs) throws NamingException { throw new OperationNotSupportedException(); }
	public DirContext getSchema(String name) throws NamingException { throw new OperationNotSupportedException(); }
	public DirContext getSchema(Name name) throws NamingException { throw new OperationNotSupportedException(); }
	public DirContext getSchemaClassDefinition(String name) throws NamingException { throw new OperationNotSupportedException(); }
	public DirContext getSchemaClassDefinition(Name name) throws NamingException { throw new OperationNotSupportedException(); }
	/**
	 * Plain lookup and binding are unsupported as well, so entries can only be read through
	 * search.
	 */
	public Object lookup(String name) throws NamingException { throw new OperationNotSupportedException(); }
	public Object lookup(Name name) throws NamingException { throw new OperationNotSupportedException(); }
	public Object lookupLink(String name) throws NamingException { throw new OperationNotSupportedException(); }
	public Object lookupLink(Name name) throws NamingException { throw new OperationNotSupportedException(); }
	public void bind(String name, Object obj) throws NamingException { throw new OperationNotSupportedException(); }
	public void bind(Name name, Object obj) throws NamingException { throw new OperationNotSupportedException(); }
	public void rebind(String name, Object obj) throws NamingException { throw new OperationNotSupportedException(); }
	public void rebind(Name name, Object obj) throws NamingException { throw new OperationNotSupportedException(); }
	public void unbind(String name) throws NamingException { throw new OperationNotSupportedException(); }
	public void unbind(Name name) throws NamingException { throw new OperationNotSupportedException(); }
	public void rename(String oldName, String newName) throws NamingException { throw new OperationNotSupportedException(); }
	public void rename(Name oldName, Name newName) throws NamingException { throw new OperationNotSupportedException(); }
	public NamingEnumeration<NameClassPair> list(String name) throws NamingException { throw new OperationNotSupportedException(); }
	public NamingEnumeration<NameClassPair> list(Name name) throws NamingException { throw new OperationNotSupportedException(); }
	public NamingEnumeration<Binding> listBindings(String name) throws NamingException { throw new OperationNotSupportedException(); }
	public NamingEnumeration<Binding> listBindings(Name name) throws NamingException { throw new OperationNotSupportedException(); }
	public void destroySubcontext(String name) throws NamingException { throw new OperationNotSupportedException(); }
	public void destroySubcontext(Name name) throws NamingException { throw new OperationNotSupportedException(); }
	public Context createSubcontext(String name) throws NamingException { throw new OperationNotSupportedException(); }
	public Context createSubcontext(Name name) throws NamingException { throw new OperationNotSupportedException(); }
	public NameParser getNameParser(String name) throws NamingException { throw new OperationNotSupportedException(); }
	public NameParser getNameParser(Name name) throws NamingException { throw new OperationNotSupportedException(); }
	public String composeName(String name, String prefix) throws NamingException { throw new OperationNotSupportedException(); }
	public Name composeName(Name name, Name prefix) throws NamingException { throw new OperationNotSupportedException(); }
}
