package org.fenlafen;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.fenlafen.annotation.TagInstance;
import org.fenlafen.annotation.XmlAttribute;
import org.fenlafen.annotation.XmlCollectionProperty;
import org.fenlafen.annotation.XmlSingleProperty;
import org.fenlafen.dtd.DtdElement;
import org.fenlafen.dtd.DtdModel;

/**
 * Frontend class to convert the model created using Fenlafen Java annotations and DTD into XML String
 */
public class FenlafenModelToXml {

	// --------------------- PROPERTY withCdata ---------------------
    /**
     * Get  boolean withCdata
     * @return  withCdata boolean
     */
    public boolean isWithCdata() {
        return withCdata;
    }
    /**
     * Set boolean withCdata
     * @param  withCdata boolean - set if any text in a tag should be wrapped in CDATA
     */
    public void setWithCdata(boolean withCdata) {
        this.withCdata = withCdata;
    }
    /** boolean withCdata */
    private boolean withCdata = true;
	
	// -------------------------------------------------------------------
    /** 
     * Generates XML from a model object using a DTD and writes the output into an Output Stream
     * 
     * @param os OutputStream - where XML is written
     * @param model Object - Java Fenlafen annotation model
     * @param dtd DtdModel - DTD model
     * @param withCData boolean - flags for CDATA
     * @throws java.io.IOException
     * @throws {@link org.fenlafen.FenlafenException}.
     */
	public static void writeXmlFromModel(OutputStream os, Object model, DtdModel dtd, boolean withCData) throws IOException,FenlafenException {
		// A fresh instance per call keeps the CDATA flag from carrying over between calls.
		FenlafenModelToXml mtx = new FenlafenModelToXml();
		mtx.setWithCdata(withCData);
		mtx.writeXmlFromModel(os,model, dtd);
	}

    /**
	 * Generates XML from a model object using a DTD and write the output into
	 * an OutputStream
	 * @param os OutputStream - where XML is written
     * @param model Object - Java Fenlafen annotation model
     * @param dtd DtdModel - DTD model
	 * @throws java.io.IOException
     * @throws {@link org.fenlafen.FenlafenException}.
	 */
	public void writeXmlFromModel(OutputStream os, Object model,DtdModel dtd) throws IOException, FenlafenException {
		// The whole tree is built in memory before any byte is written, so a FenlafenException leaves
		// the stream untouched.
		Tag modelTag = toXmlGenericModel(model,dtd);
		modelTag.write(os);

	}


    /**
     * Generates xml for a model. Gets attributes and elements
     * recursively. It handles collection and native properties
     * @param o
     * @param dtd
     * @return generated tag
     * @throws FenlafenException
     * @see DtdModel, XmlCollectionProperty, TagInstance, XmlSingleProperty
     *
     */
    private Tag toXmlGenericModel(Object o, DtdModel dtd) throws FenlafenException {

        // Every object reached, the root and each nested value alike, must carry @TagInstance. Its
        // path becomes the tag name.
        if (o.getClass().isAnnotationPresent(TagInstance.class)) {

            TagInstance ti = o.getClass().getAnnotation(TagInstance.class);
            Tag tag = new Tag(ti.path());

            // Attributes go into a HashMap, so their output order does not follow the getter
            // order.
            tag.getAttributes().putAll(getAttributes(o));

            // Set Native attributes
            setNativeAttributes(tag, o);

            // Set Non Native attributes
            setNonNativeAttributes(tag, o, dtd);

            // Set Native collection elements
            setNativeCollectionAttributes(tag, o);

            // Set Non Native collection elements
            setNonNativeCollectionAttributes(tag, o, dtd);

            // Children follow the order in which the DTD declares them
            Collections.sort(tag.getChild(), new TagDtdComparator(dtd, tag.getName()));

            return tag;
        }
        else
            throw new FenlafenException("Class " + o.getClass().getName() + " is reference in model but its not annotated by @TagInstance");

    }


    /**
     *  Recursive generation of child elements
     * @param tag
     * @param o
     */
    private void setNonNativeCollectionAttributes(Tag tag, Object o, DtdModel dtd) throws FenlafenException {

        // Recursion follows getter values without tracking visited objects, so the model must be a
        // tree. A cycle recurses until the stack overflows.
        for (Method method : o.getClass().getMethods()) {

           try {
               // Check that method maps getter and it is marked to be collection of tag references
               if ((method.getName().startsWith("is") || method.getName().startsWith("get"))
                       && method.isAnnotationPresent(XmlCollectionProperty.class)) {
                   XmlCollectionProperty xcp = method.getAnnotation(XmlCollectionProperty.class);

                   // Native versus nested is decided by the annotation's element class, not by the
                   // runtime type of the items.
                   if (!AnnotationRuleBuilder.isNativeWrapper(xcp.element())) {
                       // Only Set and List return types are walked; any other return type adds
                       // nothing. A null collection is skipped, so no element is written for it.
                       Object value = method.invoke(o);
                       if (value == null) continue;
                       if (Set.class.isAssignableFrom(method.getReturnType())) {
                           for (Object obj : (Set) value) {
                               tag.getChild().add(toXmlGenericModel(obj, dtd));
                           }
                       } else if (List.class.isAssignableFrom(method.getReturnType())) {
                           for (Object obj : (List) value) {
                               tag.getChild().add(toXmlGenericModel(obj, dtd));
                           }
                       }
                   }

               }
           } catch (IllegalArgumentException e) {
               throw new FenlafenException(e);
           } catch (IllegalAccessException e) {
               throw new FenlafenException(e);
           } catch (InvocationTargetException e) {
               throw new FenlafenException(e);
           }

        }
    }

    /**
     *  Recursive generation of native child elements
     * @param tag
     * @param o
     */
    private void setNativeCollectionAttributes(Tag tag, Object o) throws FenlafenException {

        for (Method method : o.getClass().getMethods()) {
            try {
                if ((method.getName().startsWith("is") || method.getName().startsWith("get"))
                     && method.isAnnotationPresent(XmlCollectionProperty.class)) {
                    XmlCollectionProperty xcp = method.getAnnotation(XmlCollectionProperty.class);

                    if (AnnotationRuleBuilder.isNativeWrapper(xcp.element())) {
                        String key = xcp.xmltag();
                        Object value = method.invoke(o);
                        // A null collection is skipped like a null native value.
                        if (value == null) continue;

                        if (Set.class.isAssignableFrom(method.getReturnType())) {
                            for (Object obj : (Set) value) {
                                Tag childTag = new Tag(key);
                                // Each item becomes its own tag named by xmltag, holding the
                                // item's toString text. A null item throws NullPointerException.
                                childTag.setCharacters(obj.toString());
                                tag.getChild().add(childTag);
                            }
                        } else if (List.class.isAssignableFrom(method.getReturnType())) {
                            for (Object obj : (List) value) {
                                Tag childTag = new Tag(key);
                                childTag.setCharacters(obj.toString());
                                tag.getChild().add(childTag);
                            }
                        }

                    }
                }

            } catch (IllegalArgumentException e) {
                throw new FenlafenException(e);
            } catch (IllegalAccessException e) {
                throw new FenlafenException(e);
            } catch (InvocationTargetException e) {
                throw new FenlafenException(e);
            }

        }
    }


    /**
     *  Generate non-native elements by calling again recursively toXmlGenericModel method
     * @param tag
     * @param o
     */
    private void setNonNativeAttributes(Tag tag, Object o, DtdModel dtd) throws FenlafenException {

        for (Method method : o.getClass().getMethods()) {
            try {
                if ((method.getName().startsWith("is") || method.getName().startsWith("get"))
                        && method.isAnnotationPresent(XmlSingleProperty.class)) {
                    // Here the native or nested split uses the getter's declared return type.
                    if (!AnnotationRuleBuilder.isNativeWrapper(method.getReturnType())) {
                        if (method.getReturnType().isArray())
                            throw new FenlafenException("Cannot process method with array return. " + o.getClass().getName() + "." + method.getName());

                        Object value = method.invoke(o);
                        // A null nested value is skipped, so no element is written for it.
                        if (value != null)
                            tag.getChild().add(toXmlGenericModel(value, dtd));
                    }
                }
            } catch (IllegalArgumentException e) {
                throw new FenlafenException(e);
            } catch (IllegalAccessException e) {
                throw new FenlafenException(e);
            } catch (InvocationTargetException e) {
                throw new FenlafenException(e);
            }
        }

    }


    /**
     *  Generates native elements
     * @param tag
     * @param o
     */
    private void setNativeAttributes(Tag tag, Object o) throws FenlafenException {

        for (Method method : o.getClass().getMethods()) {
            try {
                if ((method.getName().startsWith("is") || method.getName().startsWith("get"))
                        && method.isAnnotationPresent(XmlSingleProperty.class)) {
                    if (AnnotationRuleBuilder.isNativeWrapper(method.getReturnType())) {
                        if (method.getReturnType().isArray())
                            throw new FenlafenException("Cannot process method with array return. " + o.getClass().getName() + "." + method.getName());
                        XmlSingleProperty xsp = method.getAnnotation(XmlSingleProperty.class);

                        String key = xsp.name();
                        Object value = method.invoke(o);
                        // A null native value is skipped, so no element is written for it.
                        if (value == null) continue;
                        Tag childTag = new Tag(key);
                        childTag.setCharacters(value.toString());
                        tag.getChild().add(childTag);

                    }
                }

            } catch (IllegalArgumentException e) {
                throw new FenlafenException(e);
            } catch (IllegalAccessException e) {
                throw new FenlafenException(e);
            } catch (InvocationTargetException e) {
                throw new FenlafenException(e);
            }

        }
    }

    /**
     *  Collects the element XML attributes.
     * @param o
     * @return attribute names mapped to their values
     */
    private HashMap<String, Object> getAttributes(Object o) throws FenlafenException {

        HashMap<String, Object> attr = new HashMap<String, Object>();

        for (Method method : o.getClass().getMethods()) {
            try {
                // First read attributes
                if ((method.getName().startsWith("is") || method.getName().startsWith("get"))
                     && method.isAnnotationPresent(XmlAttribute.class)) {
                    XmlAttribute xa = method.getAnnotation(XmlAttribute.class);
                    String key = xa.name();
                    // The raw return value is stored, null included; it is turned into text only
                    // when the tag is written.
                    Object value = method.invoke(o); // String key, value
                    attr.put(key, value);
                }

            } catch (IllegalArgumentException e) {
                throw new FenlafenException(e);
            } catch (IllegalAccessException e) {
                throw new FenlafenException(e);
            } catch (InvocationTargetException e) {
                throw new FenlafenException(e);
            }

        }
        return attr;
    }

	// ---------------------------------------------------------------------------------------------------------------
	// -------------------------------------- Private classes ---------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------
	private class TagDtdComparator implements Comparator {
		private DtdElement element;

		private String[] sequence;

		public TagDtdComparator(DtdModel dtdModel,String baseTag) {
			

			this.element = dtdModel.getDtdElement(baseTag);
			if (element==null)
				throw new IllegalArgumentException("No element "+baseTag+ " in dtd");
			sequence = this.element.extractWords(this.element.getCategory());

		}

		public int compare(Object o1, Object o2) {

			List<String> names = Arrays.asList(sequence);
			return names.indexOf(((Tag) o1).getName()) - names.indexOf(((Tag) o2).getName());

		}

	}

	private class Tag implements Comparable<Tag> {

		private String name = null;
		private HashMap<String, Object> attributes = new HashMap<String, Object>();
		private ArrayList<Tag> child = new ArrayList<Tag>();
		private String characters = null;
		private boolean empty = false;
		private int childIndex = 0;

        public int compareTo(Tag o) {
			// Children built here never get a childIndex, so they all compare equal.
			// Collections.sort is stable, so children keep the DTD order that toXmlGenericModel gave them.
			return (this.childIndex - o.getChildIndex());
		}

		public int getChildIndex() {
			return childIndex;
		}

		public void setChildIndex(int childIndex) {
			this.childIndex = childIndex;
		}

		public String getCharacters() {
			return characters;
		}

		public void setCharacters(String characters) {
			this.characters = characters;
		}

		public Tag(String name) {
			super();
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public HashMap<String, Object> getAttributes() {
			return attributes;
		}

		public ArrayList<Tag> getChild() {
			return child;
		}

		public void setChild(ArrayList<Tag> child) {
			this.child = child;
		}

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            sb.append("<");

            // Tag name
            sb.append(this.getName());

            // Attributes
            if (this.getAttributes().size() > 0) {
                for (String key : this.getAttributes().keySet()) {

                    sb.append(" ");
                    sb.append(key);
                    sb.append("=");
                    sb.append("\"");
                    sb.append(escapeAttribute(String.valueOf(this.getAttributes().get(key))));
                    sb.append("\"");

                }
            }

            // If empty
            if (this.isEmpty()) {

                // Only setEmpty sets this flag, and nothing in this class calls it, so tags built
                // here always get a separate closing tag.
                sb.append("/>");

            } else { // Not empty, close and write some text
                sb.append(">");
                // Characters or child
                if (this.getCharacters() != null) {
                    // This reads the flag of the enclosing FenlafenModelToXml instance. CDATA wraps
                    // text only, never attribute values.
                    if (isWithCdata()) {
                        sb.append("<![CDATA[");
                        sb.append(cdataContent(this.getCharacters()));
                        sb.append("]]>");
                    } else
                        sb.append(escapeText(this.getCharacters()));
                } else if (this.getChild().size() > 0) {
                    Collections.sort(this.getChild());
                    for (Tag sub : this.getChild()) {
                        sb.append(sub.toString());
                    }
                }

                // Closing tag
                sb.append("</");
                sb.append(this.getName());
                sb.append(">");
            }


            return sb.toString();
        }

        /**
         * This must produce the same markup as toString; the two are kept in step by hand.
         */
        public void write(OutputStream os) throws IOException {
			write("<",os);

			// Tag name
			write(this.getName(),os);

			// Attributes
			if (this.getAttributes().size() > 0) {
				for (String key : this.getAttributes().keySet()) {

					write(" ",os);
					write(key,os);
					write("=",os);
					write("\"",os);
					write(escapeAttribute(String.valueOf(this.getAttributes().get(key))),os);
					write("\"",os);

				}
			}

			// If empty
			if (this.isEmpty()) {

				write("/>",os);

			} else { // Not empty, close and write some text
				write(">",os);
				// Characters or child
				if (this.getCharacters()!=null) {
					if (isWithCdata()) {
					write("<![CDATA[",os);
					write(cdataContent(this.getCharacters()),os);
					write("]]>",os);
					} else
						write(escapeText(this.getCharacters()),os);
				} else if (this.getChild().size() > 0) {
					Collections.sort(this.getChild());
					for (Tag sub : this.getChild()) {
						sub.write(os);
					}
				}

				// Closing tag
				write("</",os);
				write(this.getName(),os);
				write(">",os);
			}

		}

		public boolean isEmpty() {
			return empty;
		}

		public void setEmpty(boolean empty) {
			this.empty = empty;
		}

		private void write(String s,OutputStream os) throws IOException {
			// No XML declaration is written, so the bytes are UTF-8, the encoding XML assumes then.
			os.write(s.getBytes(StandardCharsets.UTF_8));
		}

		private String escapeText(String s) {
			// "&" is replaced first so that the "&" in the entities added next is not escaped a
			// second time.
			return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		}

		private String escapeAttribute(String s) {
			// Quotes are escaped on top of text escaping because attribute values are written
			// inside double quotes.
			return escapeText(s).replace("\"", "&quot;").replace("'", "&apos;");
		}

		private String cdataContent(String s) {
			// A CDATA section cannot contain "]]>", so the text is split there: "a]]>b" becomes
			// "a]]]]><![CDATA[>b". The first section ends after "]]" and a new one opens before
			// ">".
			return s.replace("]]>", "]]]]><![CDATA[>");
		}

	}

}
