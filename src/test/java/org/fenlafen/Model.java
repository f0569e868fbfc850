/*
 * Holds annotated classes that drive the builder through each kind of rule: attributes, native
 * properties, a nested instance, native and repeatable collections, parent references, getters
 * without setters, an abstract class and a class that holds its own kind. A read fills the setters
 * and add methods, and the builder scans only the annotated getters.
 */
package org.fenlafen;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.fenlafen.annotation.ParentReference;
import org.fenlafen.annotation.Repeatable;
import org.fenlafen.annotation.TagInstance;
import org.fenlafen.annotation.XmlAttribute;
import org.fenlafen.annotation.XmlCollectionProperty;
import org.fenlafen.annotation.XmlSingleProperty;

/**
 * Annotated model that the tests read and write.
 */
public class Model
{
    /**
     * As the root, Library is matched by "/library", and every rule below it is relative, such as
     * "../library/year".
     */
    @TagInstance(path = "library")
    public static class Library
    {
        private String name;
        private Date opened;
        private int rooms;
        private Integer year;
        private Address address;
        private List<Book> books = new ArrayList<Book>();
        private List<String> tags = new ArrayList<String>();

        @XmlAttribute(name = "name")
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }

        /**
         * The attribute text must match yyyy-MM-dd; "soon" leaves the field null.
         */
        @XmlAttribute(name = "opened", dateFormat = "yyyy-MM-dd")
        public Date getOpened() { return opened; }
        public void setOpened(Date opened) { this.opened = opened; }

        @XmlAttribute(name = "rooms")
        public int getRooms() { return rooms; }
        public void setRooms(int rooms) { this.rooms = rooms; }

        /**
         * Integer is native, so the builder makes a text rule at "../library/year" and no nested
         * instance.
         */
        @XmlSingleProperty(name = "year")
        public Integer getYear() { return year; }
        public void setYear(Integer year) { this.year = year; }

        /**
         * Address is not native, so the builder adds its instance rules at "../library/address",
         * taken from Address's own tag, and a close rule for the property address.
         */
        @XmlSingleProperty(name = "address")
        public Address getAddress() { return address; }
        public void setAddress(Address address) { this.address = address; }

        /**
         * Without xmltag the element is named by Book's tag, "../library/book", and each closed
         * book goes to addBook.
         */
        @XmlCollectionProperty(methodName = "addBook", element = Book.class)
        public List<Book> getBooks() { return books; }
        public void setBooks(List<Book> books) { this.books = books; }
        public void addBook(Book book) { books.add(book); }

        @XmlCollectionProperty(methodName = "addTag", xmltag = "tag", element = String.class)
        public List<String> getTags() { return tags; }
        public void setTags(List<String> tags) { this.tags = tags; }
        public void addTag(String tag) { tags.add(tag); }
    }

    /**
     * Every Address rule has the path "../library/address", including those for country and owner,
     * whose getters have no setter.
     */
    @TagInstance(path = "address")
    public static class Address
    {
        private String city;
        private Character floor;
        private Character wing;
        private List<Character> doors = new ArrayList<Character>();

        @XmlAttribute(name = "city")
        public String getCity() { return city; }
        public void setCity(String city) { this.city = city; }

        /** Read-only: the document's value has no setter to go to. */
        @XmlSingleProperty(name = "country")
        public String getCountry() { return "NL"; }

        /** Read-only: no setter takes the parent. */
        @ParentReference
        public Library getOwner() { return null; }

        @XmlAttribute(name = "floor")
        public Character getFloor() { return floor; }
        public void setFloor(Character floor) { this.floor = floor; }

        @XmlSingleProperty(name = "wing")
        public Character getWing() { return wing; }
        public void setWing(Character wing) { this.wing = wing; }

        /**
         * A door element with empty text adds nothing, as ReadXmlTest expects.
         */
        @XmlCollectionProperty(methodName = "addDoor", xmltag = "door", element = Character.class)
        public List<Character> getDoors() { return doors; }
        public void addDoor(Character door) { doors.add(door); }
    }

    /**
     * The builder marks the CreateInstanceRule for book as repeatable.
     */
    @Repeatable
    @TagInstance(path = "book")
    public static class Book
    {
        private String title;
        private double price;
        private Library library;

        @XmlSingleProperty(name = "title")
        public String getTitle() { return title; }
        public void setTitle(String title) { this.title = title; }

        @XmlSingleProperty(name = "price")
        public double getPrice() { return price; }
        public void setPrice(double price) { this.price = price; }

        /**
         * A read sets this to the enclosing Library itself, as ReadXmlTest checks with assertSame.
         */
        @ParentReference
        public Library getLibrary() { return library; }
        public void setLibrary(Library library) { this.library = library; }
    }

    /** Abstract: no instance can be made for its element. */
    @TagInstance(path = "shape")
    public abstract static class Shape { }

    /**
     * From "/node" the builder adds a create rule and an id rule, then a create rule and an id
     * rule at "../node/node" and one addChild close rule there. Walking Node again finds
     * "../node/node" already present and stops, so those rules serve every depth.
     */
    @TagInstance(path = "node")
    public static class Node
    {
        private int id;
        private List<Node> children = new ArrayList<Node>();

        @XmlAttribute(name = "id")
        public int getId() { return id; }
        public void setId(int id) { this.id = id; }

        @XmlCollectionProperty(methodName = "addChild", element = Node.class)
        public List<Node> getChildren() { return children; }
        public void addChild(Node child) { children.add(child); }
    }
}
