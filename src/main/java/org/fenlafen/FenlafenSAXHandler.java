/*
 * Turns SAX events into an object graph. startElement creates and pushes an instance when a
 * CreateInstanceRule from the RuleBuilder matches the element path, then applies any matching
 * parent-reference and attribute rules. characters gathers text, and endElement either converts
 * that text into property values or hands the finished top instance to the object peekParentValue
 * returns and pops it. The element path is the stack's key path plus the current tag, and every
 * rule lookup uses the alternatives built by getPosiblePathAlternatives. startDocument creates the
 * stack and endDocument drops it, so element events must arrive between them. Parser warnings,
 * errors and fatal errors are collected, and a stop flag for each decides whether a report ends
 * the parse.
 */
package org.fenlafen;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.fenlafen.structure.AttributeSetRule;
import org.fenlafen.structure.CloseCollectionInstanceRule;
import org.fenlafen.structure.CloseInstanceRule;
import org.fenlafen.structure.CreateInstanceRule;
import org.fenlafen.structure.ParentReferenceRule;
import org.fenlafen.structure.PropertyCollectionSetRule;
import org.fenlafen.structure.PropertySetRule;
import org.fenlafen.util.StackMap;
import org.fenlafen.util.UniquePairs;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX Parser Handler Class for Fenlafen Core Library.
 * <p>
 * FenlafenSAXHandler extends {@link DefaultHandler} class provided by the
 * java XML support library (see also SAX documents). Extending methods startElement(),
 * characters(), endElement() designed to parse xml document. 
 * </p>
 * <p>
 * At first file is walked trough using SAX parser feature.
 * When <b>startElement</b>() is invoked, the element is checked whether, class instantiation
 * required. This is done by checking CreateInstanceRule. If there is a 
 * {@link org.fenlafen.structure.CreateInstanceRule}, the rule is executed and the instance return by
 * the action is pushed to {@link org.fenlafen.util.StackMap}. Similarly,
 * {@link org.fenlafen.structure.ParentReferenceRule} is triggered and it's executed on newly created 
 * class.
 * </p>
 * <p>
 * When <b>endElement</b>() is invoked, it's checked for {@link org.fenlafen.structure.PropertySetRule}. 
 * If there is any matched PropertySetRule, properties are set.
 * </p>
 */
public class FenlafenSAXHandler extends DefaultHandler
{
    /**
     * Rule matches, pushes and pops are traced at debug level, while failed conversions and failed
     * reflective calls are reported at error level instead of being thrown, so a bad value skips
     * one property and the parse goes on.
     */
    Logger log = Logger.getLogger(FenlafenSAXHandler.class);
    
    /**
     * Supplies every rule the handler looks up; setRuleBuilder rejects null, so the lookups in
     * startElement and endElement need no null check.
     */
    private RuleBuilder ruleBuilder = null;
    /**
     * Open instances, keyed by the qName of the element that created them. Only startElement
     * pushes, and only for a matching CreateInstanceRule, so tags without one never enter the
     * path: in <a><w><b/></w></a> with rules only for a and b, the path for b is built from a's
     * key and "b", without w.
     */
    private StackMap<String, Object> stack = null;
    /**
     * Set once per parse, from the first instance created while the stack is empty.
     * startDocument() resets it.
     */
    private Object rootObject = null;
    /**
     * Text of the element being closed, trimmed by endElement(). startElement() resets it to "", so
     * text read before a start tag is not taken as the new element's text.
     */
    private String characterData = "";
    
    /**
     * Every problem the parser reports is added here, even when the matching stop flag then ends
     * the parse; startDocument clears all three, including collections installed through the
     * setters.
     */
    private Collection<SAXParseException> warnings = new ArrayList<SAXParseException>();
    private Collection<SAXParseException> errors = new ArrayList<SAXParseException>();
    private Collection<SAXParseException> fatals = new ArrayList<SAXParseException>();
    
    /**
     * All three default to true, so by default the first warning, error or fatal error reported
     * ends the parse with a SAXException that wraps it.
     */
    private boolean stopOnWarning = true;
    private boolean stopOnError = true;
    private boolean stopOnFatal = true;
    
    /**
     * Creates FenlafenSAXHandler with given {@link RuleBuilder}.
     * 
     * @param ruleBuilder
     */
    public FenlafenSAXHandler (RuleBuilder ruleBuilder)
    {
        // Routed through setRuleBuilder so that a null builder is rejected with
        // NullPointerException at construction as well.
        setRuleBuilder(ruleBuilder);
    }
    
    /** 
     * Accesses the current root object. 
     * 
     * @return It returns null before any execution. Then after first instantization action, it starts
     *         to return the intatiated object.
     */
    public Object getRootObject()
    {
        // endDocument leaves this value in place, so it can still be read after the parse; only
        // the next startDocument clears it.
        return rootObject;
    }
    
    /** 
     * Accesses defined rule builder affecting the parsing.
     * 
     * @return Rule builder affecting FenlafenSAXHandler
     */
    public RuleBuilder getRuleBuilder ()
    {
        return ruleBuilder;
    }
    
    /** 
     * Defines RuleBuilder used in parsing
     * 
     * @param ruleBuilder new rule builder
     */
    public void setRuleBuilder (RuleBuilder ruleBuilder)
    {
        // Rejecting null here is what lets every rule lookup call the builder directly.
        if (ruleBuilder == null) throw new NullPointerException();
        this.ruleBuilder = ruleBuilder;
    }
    
    /**
     * When false, the next characters chunk replaces characterData instead of being appended to
     * it. Every start tag, end tag and reported problem resets it, so chunks are joined only
     * within one uninterrupted run of text.
     */
    private boolean charAppend = false;

    /**
     * The parser may split one run of text into several calls, and they are joined here. Text
     * after a child's end tag starts a new run: for <p>x<c>y</c>z</p>, endElement sees "y" for c
     * and only "z" for p.
     */
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // Chunks are joined as they come; endElement() trims the element's whole text once.
        String data = new String(ch, start, length); 
        
        // The first chunk replaces the data, following chunks of the same element are appended.
        if (!charAppend)
        {
            characterData = data;
            log.debug("Character : \"" + characterData + "\"");
            charAppend = true;
        }
        else {
            log.debug("Character Appended : \"" + data + "\"");
            characterData = characterData + data;
        }
    }

    /**
     * After this, element events need a new startDocument, which builds a fresh stack; rootObject
     * is left set so getRootObject still answers once the parse is over.
     */
    public void endDocument() throws SAXException 
    {   
        // Just to release the objects.
        stack = null;    
        charAppend = false;
    }
    
    /**
     * Picks one action per closing tag. Property rules matching the full tag path take precedence;
     * otherwise a CloseInstanceRule, then a CloseCollectionInstanceRule, hands the top instance on
     * and pops it, but only when this tag is the one that pushed it. Otherwise, while more than
     * one instance is open, the tag is logged and popped if it owns the top.
     */
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        charAppend = false;
        // Trimming once here also covers text joined from several chunks: "  42 \n" becomes "42"
        // before any number parsing.
        characterData = characterData.trim();

        // Build paths for several xpath operations below.
        String path = stack.getStringKeyPath() + "/" + qName;
        String[] paths = getPosiblePathAlternatives(path);
        
        log.debug("Closing tag </" + qName + ">");
                  log.debug("------------------------------");
        log.debug("Current stack path " + stack.getStringKeyPath());        
        
        // Property handling cases, can affect final stage...
        
        PropertySetRule[] propertyRules = ruleBuilder.getPropertySetRule(paths);
        log.debug("PropertySetRule effected : " + propertyRules.length);
        
        PropertyCollectionSetRule[] propertyCollectionSetRule = 
            ruleBuilder.getPropertyCollectionSetRule(paths);
        log.debug("PropertyCollectionSetRule effected : " + propertyCollectionSetRule.length);
        
        // A match of either property rule kind rules out both close branches below for this tag,
        // even when the tag also owns the top instance.
        boolean propertyWins = false;
        if ((propertyRules.length > 0) || (propertyCollectionSetRule.length > 0)) {
            propertyWins = true;
        }
        
        // Close instance rules on stack path.
        
        CloseInstanceRule[] closeInstanceRule = 
            ruleBuilder.getCloseInstanceRule(getPosiblePathAlternatives(stack.getStringKeyPath()));
        log.debug("CloseInstanceRules effected : " + closeInstanceRule.length);
        
        // Like the CloseInstanceRule lookup above, this uses the stack path without qName, so it
        // matches rules registered for the instance on top of the stack.
        CloseCollectionInstanceRule[] closePropColRule = 
            ruleBuilder.getCloseCollectionInstanceRule(getPosiblePathAlternatives(stack.getStringKeyPath()));
        log.debug("CloseCollectionInstanceRule effected : " + closePropColRule.length);
        
        // Action blocks of the SAX parser.
        
        if (propertyWins) {
            log.debug("Only PropertySetRule or PropertyCollectionSetRule is executed");
        }
        
        // Close rules apply only when the closing tag is the one that created the instance on
        // top of the stack; any other unmatched tag is not handled.
        boolean closesTop = stack.size() > 0 && qName.equals(stack.getKey(stack.size() - 1));
        
        // The close lookups depend only on the stack, so every end tag inside the top instance
        // finds the same close rules. closesTop limits them to the tag that pushed it: inside <b>,
        // </name> without a property rule does not close b, while </b> does.
        if ((closeInstanceRule.length > 0) && (!propertyWins) && closesTop)
        {
            // The object returned by peekParentValue receives the finished instance; the instance
            // itself is read per rule with getValue(size - 1).
            Object parentObj = stack.peekParentValue();
            Class parentClass = parentObj.getClass();
            
            // Each matching rule names one property of the parent, so one closed instance can be
            // stored under several properties. Setters are found by name alone, and a failing
            // invocation is only logged, leaving the remaining rules to run.
            for (CloseInstanceRule closeRule: closeInstanceRule)
            {
                log.debug("MATCH CloseInstanceRule. " + closeRule.getPath());
                
                //Using setter mapping as default. 
                Method setter = getSetterMethod(parentClass, closeRule.getPropertyName());
                // A missing setter is logged and only that rule is skipped; the instance is still
                // popped below.
                if (setter == null) {
                    log.error("Not found setter method for property " + closeRule.getPropertyName() + 
                        " on class " + parentClass.getName());
                }
                else
                {
                    // Since all properties are post-set, indirect objects will have chance to
                    // finalize their properties.

                    try
                    {
                        log.debug("Setter Method " + setter.getName() + " on class " + 
                            parentClass.getName() + " is invoked with parameter " + 
                                stack.getValue(stack.size()-1).getClass());
                        setter.invoke(parentObj, stack.getValue(stack.size()-1));
                    }
                    catch (IllegalArgumentException e) {
                        log.error("Setter Method " + setter.getName() + " on class " + 
                            parentClass.getName() + " is not accepting argument of type " + 
                                stack.getValue(stack.size()-1).getClass().getName(), e);
                    } 
                    catch (IllegalAccessException e) {
                        log.error("Setter Method " + setter.getName() + " on class " + 
                            parentClass.getName() + " is not accessible.", e);
                    } 
                    catch (InvocationTargetException e) {
                        log.error("Setter Method " + setter.getName() + " on class " + 
                            parentClass.getName() + " is not invocable on instance.", e);
                    }  
                }
            }
            
            // The pop follows all rules even when every setter failed, so the next sibling's path
            // no longer contains this tag.
            Object o = stack.pop();
            log.debug("POP " + o.getClass().getName() + ". Stack : " + stack.size());
        }
        // Property Handling rules
        else if ((closePropColRule.length > 0) && (!propertyWins) && closesTop)
        {
            // The closed instance is handed to a method of its parent.
            Object topObject = stack.getValue(stack.size () - 1);
            Class topClass = topObject.getClass();
            
            Object parentObj = stack.peekParentValue();
            Class parentClass = parentObj.getClass();
            
            // Guards only within this end tag: if two matching rules resolve to the same method,
            // the instance is passed to it once. The next end tag starts with an empty set.
            UniquePairs pairs = new UniquePairs();
            for (CloseCollectionInstanceRule ccir: closePropColRule)
            {
                log.debug("MATCH PropertyCollectionSetRule. " + ccir.getPath());
                
                // With overloads, the first same-named public method that getMethods lists is
                // used, and its parameter check alone decides whether the call happens.
                Method setterMethod = null;
                
                // There is no generic method end point finder implemented yet...
                for (Method met: parentClass.getMethods()) {
                    if (met.getName().equals(ccir.getMethodName())) {
                        setterMethod = met;
                        break;
                    }
                }

                if (setterMethod != null)
                {
                    // Avoiding multi-call of the same setter method with the same instance.

                    if (pairs.isPairExist(setterMethod, topObject) == true) {
                        log.debug("Avoiding Multicall Bug");
                        continue;
                    }

                    // Adding to avoiding list
                    pairs.addPair(setterMethod, topObject);

                    // Parameter feature checks
                    Class[] paramTypes = setterMethod.getParameterTypes();
                    // Only a one-argument method can take the instance; a method with no parameter
                    // or with several is logged and skipped.
                    if (paramTypes.length == 1)
                    {
                        // Param match checker
                        Class paramType = paramTypes[0];

                        // Exact class equality, not assignability: add(Item) is rejected when the
                        // top instance is a subclass of Item, and a parameter declared as an
                        // interface never matches, because getClass returns a concrete class.
                        if (paramType.equals(topClass))
                        {
                            // Setter Invocation
                            try
                            {
                                log.debug("Setter Method " + setterMethod.getName() + 
                                    " on class " + parentClass.getName() + " is " + 
                                        "invoked with parameter " + topClass.getName());
                                
                                if (topObject == null) {
                                    log.fatal("Null top object");
                                    System.exit(-1);
                                }
                                if (parentObj == null) {
                                    log.fatal("Null parent object");
                                    System.exit(-1);
                                }
                                
                                // The parent receives the closed instance, e.g.
                                // parent.addItem(item) for a rule whose method name is addItem.
                                setterMethod.invoke(parentObj, topObject);
                            }
                            catch (IllegalArgumentException e) {
                                log.error("Setter Method " + setterMethod.getName() + " on " + 
                                    "class " + parentClass.getName() + " is not accepting argument " +
                                        "of type " + topClass.getName(), e);
                            } 
                            catch (IllegalAccessException e) {
                                log.error("Setter Method " + setterMethod.getName() + " on " +
                                    "class " + parentClass.getName() + " is not accessible." , e);
                            } 
                            catch (InvocationTargetException e) {
                                log.error("Setter Method " + setterMethod.getName() + " on " + 
                                    "class " + parentClass.getName() + " is not invocable on " + 
                                        "instance." , e);
                            }
                        }
                        else log.error("Method " + ccir.getMethodName() + " in class " +
                            topClass.getName() + " is not accepting parameter of type " +
                                topClass.getName());
                    }
                    else log.error("Method " + ccir.getMethodName() + " in class " +
                        topClass.getName() + " requires more than 1 parameters or no " +
                            "parameter at all.");
                }
                else log.error("Cannot find method " + ccir.getMethodName() + " in class " +
                    topClass.getName());
            }

            // As in the close-instance branch, the pop follows the loop no matter how many calls
            // succeeded.
            Object o = stack.pop();
            log.debug("POP " + o.getClass().getName() + ". Stack : " + stack.size());
        }
        // Property invocation
        else if ((propertyRules.length > 0) && (propertyWins))
        {
            // Text is applied to the instance on top of the stack. A text-only child tag pushes
            // nothing, so for <item><name>x</name></item> with a CreateInstanceRule only for item,
            // the text "x" reaches the item instance.
            Object topObject = stack.getValue(stack.size () - 1);
            Class topClass = topObject.getClass();
            
            for (PropertySetRule propRule : propertyRules)
            {
                log.debug("MATCH PropertySetRule. " + propRule.getPath());
                // The getter is needed for the property's type; a property with a setter but no
                // getter is logged as missing and left unset.
                Method getMet = getGetterMethod(topClass, propRule.getPropertyName());
                Method setMet = getSetterMethod(topClass, propRule.getPropertyName());

                // The getter's return type defines the type of the property
                if (getMet != null)
                {
                    // Conversion follows the getter's return type, and the setter, found by name
                    // alone, must accept that value: an int getter with text "42" yields Integer
                    // 42, which invoke unboxes for a setter that takes int.
                    Class retType = getMet.getReturnType();
                    
                    try
                    {
                        // Type conversion of the character data
                        Object param = null;
                            
                        // new Boolean(String) gives true only for "true" in any letter case and
                        // false for anything else, including empty text, so this branch does not
                        // throw.
                        if (retType.getName().equals("boolean") || retType.equals(Boolean.class)) {
                            param = new Boolean(characterData);
                        }
                        else if (retType.getName().equals("char") || retType.equals(Character.class)) {
                            // Only the first character is used: "abc" gives 'a'. Empty text throws
                            // StringIndexOutOfBoundsException, which is logged below and leaves the
                            // property unset.
                            param = new Character(characterData.charAt(0));
                        }
                        else if (retType.getName().equals("byte") || retType.equals(Byte.class)) {
                            // The numeric constructors reject text outside their range or in the
                            // wrong form, e.g. "300" for a byte or "1.5" for an int, with
                            // NumberFormatException, which is caught below and leaves the property
                            // unset.
                            param = new Byte(characterData);
                        }
                        else if (retType.getName().equals("short") || retType.equals(Short.class)) {
                            param = new Short(characterData);
                        }
                        else if (retType.getName().equals("int") || retType.equals(Integer.class)) {
                            param = new Integer(characterData);
                        }
                        else if (retType.getName().equals("long") || retType.equals(Long.class)) {
                            param = new Long(characterData);
                        }
                        else if (retType.getName().equals("float") || retType.equals(Float.class)) {
                            param = new Float(characterData);
                        }
                        else if (retType.getName().equals("double") || retType.equals(Double.class)) {
                            param = new Double(characterData);
                        }
                        else if (retType.equals(String.class)) {
                            param = characterData;
                        }
                        else if (retType.equals(Date.class)) 
                        {
                            // The pattern comes from the rule; text that the pattern cannot parse
                            // raises ParseException, which is caught below and logged together
                            // with that pattern.
                            SimpleDateFormat sdf= new SimpleDateFormat(propRule.getDateFormat());
                            param = sdf.parse(characterData);
                        }
                        else if (retType.equals(BigInteger.class)) 
                        {
                            param = new BigInteger(characterData);
                        }
                        else {
                            // Unsupported types leave param null, so the setter step below is
                            // skipped and the property keeps whatever value it had.
                            log.error("Fenlafen is too dumb tobe able to initialize class " +
                                retType.getName() + " with string data. Path : " + path);
                        }
                        
                        if (param != null) 
                        {
                            // Both accessors are required: without a setter the converted value is
                            // dropped and an error is logged.
                            if (setMet != null)
                            {
                                try
                                {
                                    log.debug("Setter Method " + setMet.getName() + " on class " + 
                                        topClass.getName() + " is invoked with parameter " + 
                                           param.toString());
                                    // The converted value goes to the top instance; a setter whose
                                    // parameter type differs from the getter's return type fails
                                    // with IllegalArgumentException, which is logged below.
                                    setMet.invoke(topObject, param);
                                }
                                catch (IllegalArgumentException e) {
                                    log.error("Setter Method " + setMet.getName() + " on class " + 
                                        topClass.getName() + " is not accepting argument of type " + 
                                           stack.getValue(stack.size()-1).getClass().getName(), e);
                                } 
                                catch (IllegalAccessException e) {
                                    log.error("Setter Method " + setMet.getName() + " on class " + 
                                        topClass.getName() + " is not accessible.", e);
                                } 
                                catch (InvocationTargetException e) {
                                    log.error("Setter Method " + setMet.getName() + " on class " + 
                                        topClass.getName() + " is not invocable on instance.", e);
                                }
                            }
                            else log.error("Setter method for property " + propRule.getPropertyName() + 
                                " is not exist in class " + topClass.getName());
                        }
                    }
                    catch (ParseException pe) {
                        log.error("Fenlafen is too dumb tobe able to parse data \"" + characterData + 
                            "\" to date format '" + propRule.getDateFormat() + "'. Path : " + path);
                    }
                    catch (NumberFormatException nfe)
                    {
                        log.error("Fenlafen is too dumb tobe able to parse data \"" + characterData + 
                            "\" to numerical value. Path : " + path);
                    }
                    catch (StringIndexOutOfBoundsException sioobe) {
                        log.error("Fenlafen is too dumb tobe able to take a character from empty data. Path : " + path);
                    }
                }
                else log.error("Getter Method for property " + propRule.getPropertyName() + " on class " + 
                    topClass.getName() + " is not exist.");
            }
        }
        // Property function based property pair creator
        else if ((propertyCollectionSetRule.length > 0) && (propertyWins))
        {
            // Unlike the close-collection branch, the method is looked up on the top instance
            // itself and receives the converted text, e.g. addTag("red") for <tag>red</tag> when
            // the rule names addTag.
            Object topObject = stack.getValue(stack.size () - 1);
            Class topClass = topObject.getClass();
            
            for (PropertyCollectionSetRule colRule: propertyCollectionSetRule)
            {
                log.debug("MATCH PropertyCollectionSetRule. " + colRule.getPath());
                
                // Only the first same-named public method is tried, so with overloads the
                // conversion follows that method's parameter type.
                Method setterMethod = null;
                
                // There is no generic method end point finder implemented yet...
                for (Method met: topClass.getMethods()) {
                    if (met.getName().equals(colRule.getMethodName())) {
                        setterMethod = met;
                        break;
                    }
                }
                
                if (setterMethod != null)
                {
                    // Parameter feature checks
                    Class[] paramTypes = setterMethod.getParameterTypes();
                    // Conversion below uses this parameter type, with the same table that the
                    // property branch applies to getter return types.
                    if (paramTypes.length == 1)
                    {
                        Class paramType = paramTypes[0];
                        
                        // Type conversion of the character data
                        Object param = null;
                        try
                        {
                            if (paramType.getName().equals("boolean") || paramType.equals(Boolean.class)) {
                                param = new Boolean(characterData);
                            }
                            else if (paramType.getName().equals("char") || paramType.equals(Character.class)) {
                                param = new Character(characterData.charAt(0));
                            }
                            else if (paramType.getName().equals("byte") || paramType.equals(Byte.class)) {
                                param = new Byte(characterData);
                            }
                            else if (paramType.getName().equals("short") || paramType.equals(Short.class)) {
                                param = new Short(characterData);
                            }
                            else if (paramType.getName().equals("int") || paramType.equals(Integer.class)) {
                                param = new Integer(characterData);
                            }
                            else if (paramType.getName().equals("long") || paramType.equals(Long.class)) {
                                param = new Long(characterData);
                            }
                            else if (paramType.getName().equals("float") || paramType.equals(Float.class)) {
                                param = new Float(characterData);
                            }
                            else if (paramType.getName().equals("double") || paramType.equals(Double.class)) {
                                param = new Double(characterData);
                            }
                            else if (paramType.equals(String.class)) {
                                param = characterData;
                            }
                            else if (paramType.equals(Date.class)) 
                            {
                                // The date pattern is taken from this collection rule, not from
                                // any property rule on the same path.
                                SimpleDateFormat sdf= new SimpleDateFormat(colRule.getDateFormat());
                                param = sdf.parse(characterData);
                            }
                            else if (paramType.equals(BigInteger.class)) 
                            {
                                param = new BigInteger(characterData);
                            }
                            else {
                                log.error("Fenlafen is too dumb tobe able to initialize class " +
                                    paramType.getName() + " with string data. Path : " + path);
                            }
                            
                            if (param != null) 
                            {
                                try
                                {
                                    log.debug("Setter Method " + setterMethod.getName() + " on class " + 
                                        topClass.getName() + " is invoked with parameter " + param.toString());
                                    // Each matching end tag makes one call, so three repeated
                                    // <tag> elements add three values to the top instance.
                                    setterMethod.invoke(topObject, param);
                                }
                                catch (IllegalArgumentException e) {
                                    log.error("Setter Method " + setterMethod.getName() + " on class " + 
                                        topClass.getName() + " is not accepting argument of type " + 
                                            stack.getValue(stack.size()-1).getClass().getName(), e);
                                } 
                                catch (IllegalAccessException e) {
                                    log.error("Setter Method " + setterMethod.getName() + " on class " + 
                                        topClass.getName() + " is not accessible.", e);
                                } 
                                catch (InvocationTargetException e) {
                                    log.error("Setter Method " + setterMethod.getName() + " on class " + 
                                        topClass.getName() + " is not invocable on instance.", e);
                                }
                            }
                        }
                        catch (ParseException pe) {
                            log.error("Fenlafen is too dumb tobe able to parse data \"" + characterData + 
                                "\" to date format '" + colRule.getDateFormat() + "'. Path : " + path);
                        }
                        catch (NumberFormatException nfe)
                        {
                            log.error("Fenlafen is too dumb tobe able to parse data \"" + characterData + 
                            "\" to numerical value. Path : " + path);
                        }
                        catch (StringIndexOutOfBoundsException sioobe) {
                            log.error("Fenlafen is too dumb tobe able to take a character from empty data. Path : " + path);
                        }
                    }
                    else log.error("Method " + colRule.getMethodName() + " in class " + 
                        topClass.getName() + " requires more than 1 parameters or no parameter at all.");
                }
                else log.error("Cannot find method " + colRule.getMethodName() + " in class " + 
                    topClass.getName());
            }
        }
        else if (stack.size() > 1)
        {
            // Reached when no property rule matched and either no close rule matched or the tag
            // does not own the top instance, as for wrapper tags with no rules. With one instance
            // or none open, the final branch pops nothing, so the root stays on the stack until
            // endDocument drops it.
            log.warn("</" + qName + "> is not handled.");
            // An instance that no close rule hands on is still popped at its own end tag, so the
            // elements after it keep their paths.
            if (closesTop) stack.pop();
        }
        else log.debug("XML END");
    }
    
    /**
     * Accesses the property's setter method under given class.
     * This is only embedding procedure until a generalized
     * method end point finder is implemented.
     * 
     * @param klass Class to search the property's setter
     * @param property property of the class to find data will be placed into (aka., setter method)
     * @return setter method or null
     */
    public Method getSetterMethod (Class klass, String property)
    {
        // Builds the setter name from the property, e.g. "name" gives "setName", and returns the
        // first public method of that name, inherited ones included, without checking parameters.
        // An empty property name throws StringIndexOutOfBoundsException from charAt(0).
        for (Method met : klass.getMethods())
        {
            String setSetter = "set" + Character.toUpperCase(property.charAt(0)) + 
                property.substring(1);
            if (met.getName().equals(setSetter)) return met;
        }
        return null;
    }
    
    /**
     * Accesses the property's getter method under given class.
     * This is only embedding procedure until a generalized
     * method end point finder is implemented. 
     * 
     * @param klass Class to search the property's getter.
     * @param property property of the class to read (aka., "is" or "get" getter method)
     * @return getter method or null
     */
    public Method getGetterMethod (Class klass, String property)
    {
        // Accepts either prefix, e.g. "active" matches isActive or getActive, and whichever
        // getMethods lists first wins; parameters are not checked. Callers use only the return
        // type, which decides value conversion and parent-reference compatibility.
        for (Method met : klass.getMethods())
        {
            String isGetter = "is" + Character.toUpperCase(property.charAt(0)) + 
                property.substring(1);
            String getGetter = "get" + Character.toUpperCase(property.charAt(0)) +
                property.substring(1);
            if (met.getName().equals(isGetter) || met.getName().equals(getGetter))
                return met;
        }
        return null;
    }
    
    /**
     * The error is recorded before the stop check, so getErrors holds it even when it ends the
     * parse; with stopOnError false, DefaultHandler.error ignores it and parsing continues.
     */
    public void error(SAXParseException e) throws SAXException 
    {
        charAppend = false;
        errors.add(e);
        if (isStopOnError()) throw new SAXException("Parser catches an Error", e);
        super.error(e);
    }

    /**
     * As with errors, the exception is recorded first. With stopOnFatal false,
     * DefaultHandler.fatalError still throws the SAXParseException itself, so a fatal error ends
     * the parse either way, only without the wrapping SAXException.
     */
    public void fatalError(SAXParseException e) throws SAXException 
    {
        charAppend = false;
        fatals.add(e);
        if (isStopOnFatal()) throw new SAXException("Parser catches a Fatal Error", e);
        super.fatalError(e);
    }

    /**
     * Must run before any element event: it builds the stack that startElement and endElement
     * read, and clears the problem collections and the root object so one handler can serve
     * another parse.
     */
    public void startDocument() throws SAXException 
    {
        charAppend = false;
        // Reset the problems collected by a previous parse
        errors.clear();
        fatals.clear();
        warnings.clear();
        
        // Creating new stack map
        stack = new StackMap<String, Object>();
        rootObject = null;
    }
    
    /**
     * Only the first matching CreateInstanceRule acts; when none matches, the element and its
     * attributes are ignored here. Otherwise the new instance is pushed, offered parent
     * references, and then given its attribute values. A failure to instantiate ends the parse
     * with a SAXException.
     */
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
    {
        // When <*><![CDATA[ ... ]]></*> tag is used, the parser delivers the
        // data in between as character stream. To overcome, existence of a tag should be considered
        // true and characters should be added up.
        charAppend = false;
        
        // Paths, to find rules.
        String path = stack.getStringKeyPath() + "/" + qName;
        // Every lookup in this method uses the same alternatives, so a rule written with an
        // absolute path or with a ".." suffix can match; getPosiblePathAlternatives shows the
        // exact list.
        String[] paths = getPosiblePathAlternatives(path);
        // Create instances
        CreateInstanceRule[] createInstanceRules = ruleBuilder.getCreateInstanceRule(paths);
        
        log.debug("\n++++++++++++++++++++++++++++++");
        log.debug("Start Element : <" + qName + ">");
        log.debug("Path : " + path);
        
        // To prevent multiple tag data combinations
        characterData = "";
        
        CreateInstanceRule cir;
        // A new object is created when a rule matches the current path.
        if (createInstanceRules.length > 0)
        {
            log.debug("CreateInstanceRule path : " + createInstanceRules[0].getPath());
            
            // Only the first matching rule is used
            cir = createInstanceRules[0];

            if (cir != null)
            {
                // Failing to instantiate ends the parse with a SAXException.
                try
                {
                    // The root is chosen only while the stack is empty: if the document's outer
                    // element has no CreateInstanceRule, the first instance created at any depth
                    // becomes the root.
                    Object instance = cir.createInstance();

                    // The first created instance becomes the root object
                    if (rootObject == null && stack.size() == 0) rootObject = instance;
                    
                    // Pushing first means the parent-reference step below runs with the new
                    // instance on top of the stack, and elements nested inside this one include
                    // qName in their path.
                    stack.push(qName, instance);      
                    
                    log.debug("Instantiated " + instance.getClass().getName());
                    log.debug("PUSH " + instance.getClass().getName() + ". Stack : " + stack.size());
                    
                    // Parent instance reference required.
                    if (stack.size() > 1) {
                        // Parent rules are consulted only when another instance was open before
                        // this one, so the first instance pushed gets no parent reference.
                        ParentReferenceRule[] parentReferenceRules = 
                            ruleBuilder.getParentReferenceRule(paths);
                        if (parentReferenceRules.length > 0)
                        {
                            Object parent = stack.peekParentValue();
                            
                            for (ParentReferenceRule ppr : parentReferenceRules)
                            {
                                // The getter's return type is the compatibility test: a getter
                                // returning Object accepts any parent, and one returning a
                                // specific class accepts that class or its subclasses.
                                Method getMet = getGetterMethod(instance.getClass(), ppr.getAttributeName());
                                Method setMet = getSetterMethod(instance.getClass(), ppr.getAttributeName());
                                
                                // Without both a getter and a setter the reference cannot be set.
                                if (getMet == null || setMet == null) {
                                    log.warn("Canot set parent reference on " + instance.getClass().getName() +
                                        "." + ppr.getAttributeName() + " without getter and setter. ParentReference not set.");
                                }
                                else if (getMet.getReturnType().isAssignableFrom(parent.getClass()))
                                {
                                    try {
                                        // Any failure of this call is logged as a warning, and the
                                        // remaining parent rules still run.
                                        setMet.invoke(instance, parent);
                                    }
                                    catch (Exception e) {
                                        log.warn("Canot set parent reference on " + instance.getClass().getName() +  
                                            "." + setMet.getName() + " with parameter of type " + 
                                                parent.getClass().getName() + ". ParentReference not set.", e);
                                    }
                                }
                                else log.debug("Canot set parent reference on " + instance.getClass().getName() +  
                                    "." + setMet.getName() + " with parameter of type " + 
                                        parent.getClass().getName() + ". This is probably normal due to model design. "
                                        + "ParentReference not set.");
                            }
                        }
                    }
                    
                    // Once instantiation is done Attributes based SetterRules are applied
                    for (int i = 0; i < attributes.getLength(); i++)
                    {
                        // Attributes are matched by qualified name, in the order the parser lists
                        // them.
                        String attrName = attributes.getQName(i);
                        String attrValue = attributes.getValue(i);
                        log.debug("Initializing attributes. Tag : " + attrName);
                        
                        // The same rule array is fetched again for every attribute; every rule
                        // whose XML attribute name equals this one fires, so one attribute can set
                        // several properties.
                        AttributeSetRule[] attrRules = ruleBuilder.getAttributeSetRule(paths);
                        for (AttributeSetRule asr : attrRules)
                        {
                            if (asr.getXmlAttributeName().equals(attrName))
                            {
                                String prop = asr.getPropertyName();
                                // The setter is looked up on the rule's base class, not on the
                                // runtime class of the created instance.
                                //Using setter mapping as default. 
                                Method setter = getSetterMethod (cir.getBaseClass(), prop);

                                // Parameter feature checks
                                if (setter != null)
                                {
                                    // Unlike the property branch, conversion here follows the
                                    // setter's own parameter type.
                                    Class[] paramTypes = setter.getParameterTypes();
                                    if (paramTypes.length == 1)
                                    {
                                        Class paramType = paramTypes[0];

                                        // Type conversion of the attribute value
                                        Object param = null;
                                        try
                                        {
                                            if (paramType.getName().equals("boolean") || paramType.equals(Boolean.class)) {
                                                param = new Boolean(attrValue);
                                            }
                                            else if (paramType.getName().equals("char") || paramType.equals(Character.class)) {
                                                // An empty attribute value throws
                                                // StringIndexOutOfBoundsException from charAt(0); it
                                                // is caught below and only this setter is skipped.
                                                param = new Character(attrValue.charAt(0));
                                            }
                                            else if (paramType.getName().equals("byte") || paramType.equals(Byte.class)) {
                                                param = new Byte(attrValue);
                                            }
                                            else if (paramType.getName().equals("short") || paramType.equals(Short.class)) {
                                                param = new Short(attrValue);
                                            }
                                            else if (paramType.getName().equals("int") || paramType.equals(Integer.class)) {
                                                param = new Integer(attrValue);
                                            }
                                            else if (paramType.getName().equals("long") || paramType.equals(Long.class)) {
                                                param = new Long(attrValue);
                                            }
                                            else if (paramType.getName().equals("float") || paramType.equals(Float.class)) {
                                                param = new Float(attrValue);
                                            }
                                            else if (paramType.getName().equals("double") || paramType.equals(Double.class)) {
                                                param = new Double(attrValue);
                                            }
                                            else if (paramType.equals(String.class)) {
                                                param = attrValue;
                                            }
                                            else if (paramType.equals(Date.class)) 
                                            {
                                                // The pattern comes from the attribute rule, so two
                                                // attributes on one element can use different date
                                                // formats.
                                                SimpleDateFormat sdf= new SimpleDateFormat(asr.getDateFormat());
                                                param = sdf.parse(attrValue);
                                            }
                                            else if (paramType.equals(BigInteger.class)) 
                                            {
                                                param = new BigInteger(attrValue);
                                            }
                                            else {
                                                log.error("Fenlafen is too dumb tobe able to initialize class " +
                                                    paramType.getName() + " with string data. Path : " + path);
                                            }
                                            
                                            if (param != null) 
                                            {
                                                try
                                                {
                                                    log.debug("Setter Method " + setter.getName() + " on class " + 
                                                        cir.getBaseClass().getName() + " is invoked with parameter " 
                                                        + param.toString());
                                                    // Failures here are logged per attribute and do not
                                                    // end the parse, unlike failures of createInstance.
                                                    setter.invoke(instance, param);
                                                }
                                                catch (IllegalArgumentException e) {
                                                    log.error("Setter Method " + setter.getName() + " on class " + 
                                                        cir.getBaseClass().getName()  + " is not accepting argument " + 
                                                        "of type " + stack.getValue(stack.size()-1).getClass().getName(), e);
                                                } 
                                                catch (IllegalAccessException e) {
                                                    log.error("Setter Method " + setter.getName() + " on class " + 
                                                        cir.getBaseClass().getName() + " is not accessible.", e);
                                                } 
                                                catch (InvocationTargetException e) {
                                                    log.error("Setter Method " + setter.getName() + " on class " +
                                                        cir.getBaseClass().getName() + " is not invocable on instance.", e);
                                                }
                                            }
                                        }
                                        catch (ParseException pe) {
                                            log.error("Fenlafen is too dumb tobe able to parse data \"" + attrValue + 
                                                "\" to date format '" + asr.getDateFormat() + "'. Path : " + path);
                                        }
                                        catch (NumberFormatException nfe)
                                        {
                                            log.error("Fenlafen is too dumb tobe able to parse data \"" + attrValue + 
                                            "\" to numerical value. Path : " + path);
                                        }
                                        catch (StringIndexOutOfBoundsException sioobe) {
                                            log.error("Fenlafen is too dumb tobe able to take a character from empty data. Path : " + path);
                                        }
                                    }
                                    else log.error("Method " + setter.getName() + " in class " + 
                                        cir.getBaseClass().getName() + " requires more than 1 " +
                                            "parameters or no parameter at all.");
                                }
                                else log.error("Setter method for property " + prop + " is not exist in class " + 
                                    cir.getBaseClass().getName());
                            }
                        }
                    }
                }
                catch (InstantiationException ie) {
                    // Rethrowing as SAXException stops the parser, so no later element is
                    // processed once an instance cannot be created.
                    log.fatal("Class " + cir.getBaseClass().getName() + " cannot be instantiate. " +
                        "Probably abstract or interface.", ie);
                    throw new SAXException("Class " + cir.getBaseClass().getName() + " cannot be instantiate.", ie);
                } 
                catch (IllegalAccessException iae) {
                    log.fatal("Class " + cir.getBaseClass().getName() + " cannot be accessed.", iae);
                    throw new SAXException("Class " + cir.getBaseClass().getName() + " cannot be accessed.", iae);
                }
            }
        }
    }
    
    /**
     * This method creates posible paths to use in ruleBuilder structure, since
     * rules can be defined with absolute paths or with ".." relative paths.
     *
     * @param path path to construct posible subsets
     * @return collection of path's to search in described structure in lookup order
     */
    private String[] getPosiblePathAlternatives (String path)
    {
        // Builds every rule key for a path. Tracing "/a/b/c": the tokens become "/a/b/c", "../b/c"
        // and "../c"; they are shifted right by one, ".." is appended, and the front becomes the
        // absolute path followed by "../a/b/c". The result is "/a/b/c", "../a/b/c", "../b/c",
        // "../c", "..". Repeated slashes produce no empty tokens.
        ArrayList<String> al = new ArrayList<String>();

        // Tokenize the path
        StringTokenizer stok = new StringTokenizer(path, "/");
        while(stok.hasMoreTokens()) al.add(stok.nextToken());
        String[] tokens = al.toArray(new String[al.size()]);

        // Build-up posible alternatives
        for (int i = 0; i < tokens.length; i++)
        {
            // Overwriting in place works because the call for index i reads only indices i and
            // above, and the call for index 0 runs before anything has been overwritten.
            tokens[i] = buildupPath(tokens, i);
        }

        // extend tokens
        String[] alternatives = new String[tokens.length + 2];
        // Slot 0 is kept free for the absolute path, and the extra last slot takes the bare ".."
        // key.
        System.arraycopy(tokens, 0, alternatives, 1, tokens.length);
        alternatives[alternatives.length - 1] = "..";

        // the absolute path comes first, followed by its ".." prefixed form
        alternatives[0] = alternatives[1];
        // alternatives[0] already holds "/a/b/c", so this gives "../a/b/c", the full path in
        // relative form.
        alternatives[1] =  ".." + alternatives[0];

        return alternatives;
    }
    
    /**
     * Builds-up string array to one string
     *
     * @param tokens string array to build-up into one string
     * @param count index of base level first element
     * @return absolute path for count 0, otherwise ".." followed by the tokens from count on
     */
    private String buildupPath (String[] tokens, int count)
    {
        // For the tokens a, b, c: count 0 gives "/a/b/c", count 1 gives "../b/c", and count 2
        // gives "../c".
        StringBuilder sb = new StringBuilder();

        if (count == 0)
        {
            // All addition
            for (int i = 0; i < tokens.length; i++)
            {
                sb.append("/");
                sb.append(tokens[i]);
            }
        }
        else
        {
            // that is general case
            sb.append("..");
            for (int i = count; i < tokens.length; i++)
            {
                sb.append("/");
                sb.append(tokens[i]);
            }
        }

        return sb.toString();
    }
    
    /**
     * Unlike error and fatalError, this does not call the superclass; with stopOnWarning false,
     * the warning is only recorded.
     */
    public void warning(SAXParseException e) throws SAXException 
    {
        charAppend = false;
        warnings.add(e);
        if (isStopOnWarning()) throw new SAXException("Parser catches a warning", e);
    }

    /**
     * The live collection is returned, so during a parse it already holds the problems reported so
     * far; startDocument clears it.
     */
    public Collection<SAXParseException> getWarnings() {
        return warnings;
    }

    /**
     * The supplied collection replaces the current one and is filled by later parses;
     * startDocument clears it at the start of each parse.
     */
    public void setWarnings(Collection<SAXParseException> warnings) 
    {
        if (warnings == null) throw new NullPointerException();
        this.warnings = warnings;
    }

    public Collection<SAXParseException> getErrors() {
        return errors;
    }

    /**
     * Same contract as setWarnings: it must not be null, error() adds to it, and startDocument
     * clears it.
     */
    public void setErrors(Collection<SAXParseException> errors) 
    {
        if (errors == null) throw new NullPointerException();
        this.errors = errors;
    }

    public Collection<SAXParseException> getFatals() {
        return fatals;
    }

    /**
     * Same contract as setWarnings: it must not be null, fatalError() adds to it, and
     * startDocument clears it.
     */
    public void setFatals(Collection<SAXParseException> fatals) 
    {
        if (fatals == null) throw new NullPointerException();
        this.fatals = fatals;
    }

    public boolean isStopOnWarning() {
        return stopOnWarning;
    }

    /**
     * With false, warnings are only collected and parsing continues.
     */
    public void setStopOnWarning(boolean stopOnWarning) {
        this.stopOnWarning = stopOnWarning;
    }

    public boolean isStopOnError() {
        return stopOnError;
    }

    /**
     * With false, errors are collected and the parser is allowed to go on past them.
     */
    public void setStopOnError(boolean stopOnError) {
        this.stopOnError = stopOnError;
    }

    public boolean isStopOnFatal() {
        return stopOnFatal;
    }

    /**
     * Setting false only changes how a fatal error ends the parse: the raw SAXParseException is
     * thrown in place of the wrapping SAXException.
     */
    public void setStopOnFatal(boolean stopOnFatal) {
        this.stopOnFatal = stopOnFatal;
    }
}
