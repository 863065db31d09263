package com.sap.mobile.healthcare.odata.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Map keyed by strings that can also be looked up by a range of a char array, without building a
 * String for the lookup. Keys are wrapped in KeyString, whose hash matches the hash KeyCharArray
 * computes over the same characters.
 */
public class CharArrayKeyMap<V> implements Map<String, V>, java.io.Serializable {

    private static final long serialVersionUID = -4392328967074684435L;
    
    private final Map<KeyString, V> map;
    
    public CharArrayKeyMap( int capacity ) {
        this.map = new HashMap<KeyString, V>( capacity );
    }
    
    public CharArrayKeyMap() {
        this.map = new HashMap<KeyString, V>();
    }

    @Override
    public void clear() {
        this.map.clear();        
    }


    @Override
    public boolean containsKey( final Object key ) {
        // Non-String keys can never be stored, so they are reported absent instead of being
        // wrapped.
        return !( key instanceof String ) ? false : this.map.containsKey( new KeyString( (String) key ) );
    }


    @Override
    public boolean containsValue( final Object value ) {
        return this.map.containsValue( value );
    }


    @Override
    public Set<java.util.Map.Entry<String, V>> entrySet() {
        // The returned entries belong to a fresh copy, so setValue on an entry or removing from
        // the set does not change this map.
        Map<String, V> copiedMap = new HashMap<String, V>();
        Set<KeyString> innerKeys = map.keySet();
        for (KeyString key : innerKeys) {
            copiedMap.put(key.toString(), map.get(key));
        }

        return copiedMap.entrySet();
    }


    @Override
    public V get( final Object key ) {
        return !( key instanceof String ) ? null : this.map.get( new KeyString( (String) key ) );
    }

    @Override
    public boolean isEmpty() {
        return this.map.isEmpty();
    }


    @Override
    public Set<String> keySet() {
        Set<KeyString> innerSet = this.map.keySet();
        Set<String> result = new HashSet<String>( innerSet.size() ); 
        
        for (KeyString s : innerSet ) {
            
            result.add( s.string );
       }
       
       return result;
    }

    @Override
    public V put( final String key, final V value ) {
        return this.map.put( new KeyString( key ), value );
    }

    @Override
    public V remove( final Object key ) {
        return !( key instanceof String ) ? null : this.map.remove( new KeyString( (String) key ) );
    }

    @Override
    public int size() {
        return this.map.size();
    }

    @Override
    public Collection<V> values() {
        // Unlike keySet and entrySet, this is the inner map's live view, so removals through it do
        // change this map.
        return this.map.values();
    }

    @Override
    public void putAll( final Map<? extends String, ? extends V> m ) {
        for ( String key : m.keySet() ) {
            V value = m.get( key );
            put( key, value );
        }
    }

    /**
     * Looks up the characters key[start..start+length) as if they were a String key. A null array
     * finds the entry stored under a null key, and zero length finds the "" entry, because
     * KeyCharArray treats a null array as unequal to everything.
     */
    public V get(final char[] key, final int start, final int length) {
        
        Object o;
        
        if ( key == null ) {
          
            o = this.map.get( new KeyString( null ) );
          
        } else if ( length==0 ) {
            
            o = this.map.get( new KeyString( "" ) );
            
        } else {
            // The lookup key only references the caller's array, so it must not be kept or stored
            // in the map; later changes to the array would change its hash and equality.
            KeyCharArray keyHolder = new KeyCharArray(key, start, length);
            
            o = this.map.get( keyHolder );
           
        }
        
        // Unchecked cast; values only get in through put, so they are of type V.
        return (V) o;
    }

    /**
     * Same 31-based polynomial as String.hashCode, e.g. "ab" gives 31*97+98 = 3105, so a range and
     * a KeyString with equal characters land in the same bucket.
     */
    private final static int calculateHashCode(final char[] value, final int start, 
            final int length) {

        int h = 0;
                
        for ( int i = 0; i < length; i++ ) {
                h = 31 * h + value[ i + start ];
        }       

        return h;
    }

    /**
     * Lookup-only key that points into a char array instead of copying it. Equality with KeyString
     * runs in both directions, so HashMap finds a match whichever side it compares from.
     */
    private final static class KeyCharArray implements java.io.Serializable {

        private static final long serialVersionUID = -419866805694204327L;
        
        KeyCharArray() {
            
        }
        
        KeyCharArray(final char[] value, final int start, final int length) {
            
            this.value = value;
            this.start = start;
            this.length = length;
        }
        private char[] value;
        private int start;
        private int length;

        void set( char[] value, int start, int length ) {
            this.value = value;
            this.start = start;
            this.length = length;            
        }
        
        void reset() {
            this.value = null;
            this.start = 0;
            this.length = 0;
        }
        
        /**
         * Compares the referenced characters with those of another
         * <code>KeyCharArray</code> or with the string of a <code>KeyString</code>.
         *
         * @param   obj   the object to compare against.
         * @return  <code>true</code> if both represent the same characters;
         *          <code>false</code> otherwise.
         */
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }

            // A key with no array equals nothing but itself, not even a KeyString holding null.
            if ( this.value == null ) {
                return false;
            }
            
            if (obj instanceof KeyCharArray ) {
                KeyCharArray other = (KeyCharArray) obj;
                if (this.length == other.length) {

                    for ( int i = 0; i < length; i++ ) {
                        char x = value[ start + i ];
                        char y = other.value[ other.start + i ];
                        if ( x != y ) {
                            return false;
                        }
                    }
                    return true;
                }
            } else if ( obj instanceof KeyString ) {
                KeyString other = (KeyString) obj;
                
                // A KeyString without a string never matches a char range, even an empty one.
                return other.string == null ? false : equals( this.value, this.start, this.length, other.string );
            }
            return false;
        }

        /**
         * Returns a hash code computed over the referenced characters, equal to
         * the hash code of a <code>KeyString</code> holding the same characters.
         *
         * @return  a hash code value for this object.
         */
        public int hashCode() {
        	return this.value==null ? 0 : calculateHashCode(this.value,  this.start, this.length );
        }
        
        /**
         * This method returns the object represented by a string. If not possible it's the result of  {@link Object#toString()}
         * @return string representation
         */
        public String toString() {
        	return this.value != null ? String.valueOf(this.value, this.start, this.length) : super.toString();
        }

        /**
         * Compares the given range of characters with the given string.
         *
         * @return  {@code true} if the range holds the same characters as the
         *          string, {@code false} otherwise
         */
        public boolean equals(char[] data, int start, int length, String string) {
            if (string.length() == length) {
                int i = start + length;
            	// Compares from the last character backwards; length doubles as the string index
            	// while i walks the array.
            	while (--length >= 0) {
            		if (data[--i] != string.charAt(length)) {
            			 return false;                        
                    }
                }
                return true;  
            }		
            return false ;	
        }
    }
    
    /**
     * Stored key. The hash is computed once at construction with calculateHashCode, so it agrees
     * with KeyCharArray for the same characters.
     */
    private final static class KeyString implements java.io.Serializable {

        private static final long serialVersionUID = 3183959774675453509L;

        private final int hash;
        private final String string;
        
        KeyString(final String string) {
            this.string = string;
            if ( this.string != null ) {
                char[] value = this.string.toCharArray();
                this.hash = calculateHashCode(value,  0, string.length() );
            } else {
                this.hash = 0;
            }
        }

        /**
         * Compares this key with another <code>KeyString</code>, a
         * <code>KeyCharArray</code> or a plain <code>String</code>.
         *
         * @param   obj   the object to compare against.
         * @return  <code>true</code> if both represent the same characters;
         *          <code>false</code> otherwise.
         */
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }

            if (obj instanceof KeyString ) {
                KeyString other = (KeyString)obj;
                
                return this.string != null ? this.string.equals(other.string) : other.string==null;
                
            } else if ( obj instanceof KeyCharArray  ) {
                // Delegates so that both key types use the same character comparison.
                return obj.equals( this );
            } else if ( obj instanceof String ) {
                // Allows comparison with a plain String as well, although the map never stores
                // one.
                return obj.equals( this.string );
            }
            
            return false;
        }

        /**
         * Returns the hash code computed when this key was created.
         *
         * @return  a hash code value for this object.
         */
        public int hashCode() {
            return this.hash;
        }
        
        /**
         * This method returns a string representation 
         * @return string representation
         */
        public String toString() {
        	return this.string != null ? this.string : super.toString();
        }
    }
}
