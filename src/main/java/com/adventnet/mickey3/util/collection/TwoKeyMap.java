/*
 * Maps an unordered pair of strings to a value, storing entries in a HashMap keyed by a TwoKey
 * wrapper. Lookups build a temporary TwoKey from the two arguments, and only put checks them for
 * null. Comparison is case-sensitive, so "docs" and "Docs" are distinct keys. Serialization writes
 * the inner map as one object, and each TwoKey writes its two strings as UTF.
 */
package com.adventnet.mickey3.util.collection;

public class TwoKeyMap<V> implements java.io.Externalizable
{
  /**
   * Raw shared instance whose overrides take Object in place of V: size is 0 and containsKey is
   * false, while get and put throw on every call.
   */
  private static final TwoKeyMap EMPTY_MAP = new TwoKeyMap()
			    {
				public boolean isEmpty(){return true;}
				public int size(){return 0;}
				public boolean containsKey(String key1,String key2){return false;}
				public Object get(String key1,String key2)
                                 { throw new UnsupportedOperationException("Operation not supported");}			
				public void put(String key1,String key2,Object value)
				{throw new UnsupportedOperationException("Operation not supported");}
				public String toString(){return "{}";}
			   };
  @SuppressWarnings("unchecked")
  public static <V> TwoKeyMap<V> emptyMap()
   {
    return EMPTY_MAP;
   }

  public static void main( String args[] ) 
  {
    TwoKeyMap<String> map = new TwoKeyMap<String>();
    map.put("docs","Sheets","docs-sheets");
    map.put("sheetS","charts","sheets-charts");
    map.put("Docs","DocTags","docs-doctags");
    System.out.println("OVER");
  }

  private static class TwoKey implements java.io.Externalizable 
     {
        String key1;
        String key2;
		/**
		 * Used during deserialization, after which readExternal fills both keys.
		 */
		public TwoKey(){}
        TwoKey(String key1,String key2) 
         {
           this.key1 = key1; this.key2   = key2;
         }
        /**
         * Summing the hashes makes the hash independent of key order, matching equals, which
         * treats (a,b) and (b,a) as equal; so put("x","y",v) followed by get("y","x") returns v.
         */
        public int hashCode(){return key1.hashCode() + key2.hashCode();}
        public boolean equals(Object obj)
        {
         if (this == obj) return true;
         if (obj == null || obj.getClass()!=this.getClass()) 
             return false;
         TwoKey other = (TwoKey) obj;
         if ((key1.equals(other.key1) && key2.equals(other.key2))||
         (key1.equals(other.key2) && key2.equals(other.key1)))
             return true;
         return false;
        }
	public String toString(){return '(' + key1 + ',' + key2 + ')';}
	public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException
	 {
	  out.writeUTF(key1); out.writeUTF(key2);
	 }
	public void readExternal(java.io.ObjectInput in) throws java.io.IOException,ClassNotFoundException
	 { 
	  key1 = in.readUTF(); key2 = in.readUTF();
	 }
     }

   private java.util.Map<TwoKey,V> map = new java.util.HashMap<TwoKey,V>();

   public boolean isEmpty(){return map.isEmpty();}

   public int size(){return map.size();}

   public boolean containsKey(String key1,String key2)
    {
     return map.containsKey(new TwoKey(key1,key2));
    }

   public V get(String key1,String key2)
    {
     return map.get(new TwoKey(key1,key2));
    }

   public void put(String key1,String key2,V value)
    {
     // Null keys are rejected because TwoKey hashing and writeUTF both need non-null strings.
     if (key1 == null || key2 == null)
	  throw new IllegalArgumentException("keys cannot be null");
     map.put(new TwoKey(key1,key2),value);
    }
   public String toString(){return map.toString();}
   public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException
    {
     out.writeObject(map);
    }
   @SuppressWarnings("unchecked")
   public void readExternal(java.io.ObjectInput in) throws java.io.IOException,ClassNotFoundException
    { 
     map = (java.util.Map<TwoKey,V>) in.readObject();
    }

    
}
