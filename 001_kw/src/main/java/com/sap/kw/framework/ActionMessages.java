/*
 * Collects ActionMessage objects in five lazily created maps, one per severity, each mapping a
 * message key to the list of messages added under that key. addMessage creates the map and the
 * list on demand. removeMessage drops a list once it is empty and then sets an emptied map back to
 * null. The has... checks rely on this and treat a non-null map as holding messages. getMap and
 * setMapToNull translate a type into its field and throw IllegalArgumentException for any value
 * outside 0 to 4.
 */
package com.sap.kw.framework;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ActionMessages {

   private HashMap fatals;
   private HashMap errors;
   private HashMap warnings;
   private HashMap infos;
   private HashMap successes;

   /**
    * Walks the types from FATAL to SUCCESS, so the combined list is ordered by severity. Within
    * one type the key order follows HashMap iteration and is not fixed.
    */
   public List getMessages() {
      List fullList=new ArrayList();
      for(short i=ActionMessage.FATAL;i<=ActionMessage.SUCCESS;i++) {
         HashMap map=getMap(i);
         if(map!=null) {
            Iterator it=map.entrySet().iterator();
            while(it.hasNext()) {
              Map.Entry entry=(Map.Entry)it.next();
              fullList.addAll((List)entry.getValue());
            }
         }
      }
      return fullList;
   }

   public List getMessages(short type) {
      HashMap map=getMap(type);

      if(map==null) {
        // Collections.EMPTY_LIST is immutable, so callers must not add to the returned list.
        return Collections.EMPTY_LIST;
      }

      List fullList=new ArrayList();
      Iterator it=map.entrySet().iterator();
      while(it.hasNext()) {
        Map.Entry entry=(Map.Entry)it.next();
        fullList.addAll((List)entry.getValue());
      }
      return fullList;
   }

  public List getMessages(short type,String key) {
    HashMap map=getMap(type);

    if(map==null) {
      return Collections.EMPTY_LIST;
    }

    List list=(List)map.get(key);

    if(list!=null) {
      // Returns the stored list itself, so changes made through it alter this collection directly.
      return list;
    } else {
      return Collections.EMPTY_LIST;
    }
  }

   public boolean hasMessages() {
      return fatals!=null || errors!=null || warnings!=null || infos!=null || successes!=null;
   }

   public boolean hasMessages(short type) {
      return null!=getMap(type);
   }

   /**
    * Messages with equal keys share one list in insertion order, and a null key works because
    * HashMap accepts it. An invalid type makes getMap throw before anything is stored.
    */
   public void addMessage(ActionMessage message) {
      short type=message.getType();
      HashMap map=getMap(type,true);
      String key=message.getKey();

      if(map.containsKey(key)) {
         List list=(List)map.get(key);
         list.add(message);
      } else {
         List list=new ArrayList();
         list.add(message);
         map.put(key,list);
      }
   }
 

   public void removeMessage(ActionMessage message) {
     short type=message.getType();
     HashMap map=getMap(type);
     String key=message.getKey();

     // List.remove matches by equals, which ActionMessage does not override, so for plain
     // ActionMessage objects only the same instance is removed.
     List list=(List)map.get(key);
     list.remove(message);
     // Clearing emptied entries keeps hasMessages(type) true only while messages of that type
     // remain.
     if(list.isEmpty()) {
       map.remove(key);
     }
     if(map.isEmpty()) {
       setMapToNull(type);
     }
   }

   /**
    * Add R3Messages to this ActionMessages object
    *
    * @param r3messages The R3Messages and R3Message to add.
    */
   public void addR3Messages(R3Messages r3messages) {
     // Each R3Message is passed to addMessage and filed under its own type and key.
     Iterator it=r3messages.getMessages().iterator();
     while(it.hasNext()) {
       R3Message r3message=(R3Message)it.next();
       addMessage(r3message);
     }
   }
   
   /**
    * Add R3Return field to this ActionMessages object
    * 
    * @param r3Return
    */
   public void addR3Return(R3Return r3Return) {
     // Maps the return type's integer onto the severity scale by subtracting from SUCCESS (4); for
     // example 3 gives ERROR and 0 gives SUCCESS.
     short type=(short)(ActionMessage.SUCCESS-r3Return.getTypeAsInt());
     // Joins id, type and number with commas. For example, id "ID", type "T" and number "5" give
     // "ID,T,5", so returns that share all three values go into one list.
     String key=r3Return.getId()+","+r3Return.getType()+","+r3Return.getNumber();
     // The four message variables keep their order and are passed alongside the full message text.
     String[] msg1234={r3Return.getMessage_v1(),r3Return.getMessage_v2(),r3Return.getMessage_v3(),r3Return.getMessage_v4()};
     R3Message r3message=new R3Message(type,key,msg1234,r3Return.getMessage());
     addMessage(r3message);
   }

   public boolean hasFatals() {
      return fatals!=null;
   }

   public boolean hasErrors() {
      return errors!=null;
   }

   public boolean hasErrorsOrWorse() {
      return hasErrors() || hasFatals();
   }

   public boolean hasWarnings() {
      return warnings!=null;
   }

   public boolean hasWarningsOrWorse() {
      return hasWarnings() || hasErrorsOrWorse();
   }

   public boolean hasInfos() {
      return infos!=null;
   }

   /**
    * The ...OrWorse checks chain upward, so this is true for any info, warning, error or fatal
    * message. Successes are never counted.
    */
   public boolean hasInfosOrWorse() {
      return hasInfos() || hasWarningsOrWorse();
   }

   public boolean hasSuccesses() {
      return successes!=null;
   }

   /**
    * Called from removeMessage once a type's map is empty; rejects any type outside 0 to 4.
    */
   void setMapToNull(short type) {
      switch(type) {
         case ActionMessage.FATAL:
            fatals=null;
            break;
         case ActionMessage.ERROR:
            errors=null;
            break;
         case ActionMessage.WARNING:
            warnings=null;
            break;
         case ActionMessage.INFO:
            infos=null;
            break;
         case ActionMessage.SUCCESS:
            successes=null;
            break;
         default:
            throw new IllegalArgumentException("No valid type:"+type);
      }
   }

   HashMap getMap(short type) {
      return getMap(type,false);
   }

   /**
    * With create true, a missing map is made and stored in its field before it is returned, so
    * later calls get the same instance. With create false, null means there are no messages of
    * that type.
    */
   HashMap getMap(short type,boolean create) {
      switch(type) {
         case ActionMessage.FATAL:
            return create ? (fatals!=null ? fatals : (fatals= new HashMap())) : fatals;

         case ActionMessage.ERROR:
            return create ? (errors!=null ? errors : (errors= new HashMap())) : errors;

         case ActionMessage.WARNING:
            return create ? (warnings!=null ? warnings: (warnings= new HashMap())) : warnings;

         case ActionMessage.INFO:
            return create ? (infos!=null ? infos: (infos= new HashMap())) : infos;

         case ActionMessage.SUCCESS:
            return create ? (successes!=null ? successes: (successes= new HashMap())) : successes;
      }

      // Reached only for types other than the five constants, because every case returns.
      throw new IllegalArgumentException("No valid type:"+type);
   }
}
