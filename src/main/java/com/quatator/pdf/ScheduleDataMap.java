package com.quatator.pdf;

import com.quatator.pdf.resource.CheckBoxGroup;
import com.quatator.pdf.resource.FormField;
import com.quatator.pdf.resource.FormSchedule;
import com.quatator.utils.text.StringUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class ScheduleDataMap is the data stored from the Acord data model
 * to be set on the form to represent the schedules that have already been defined.
 * This class provides the data in this kind of form so that it can be easily mapped out to the
 * schedule element.
 * 
 */
public class ScheduleDataMap {
   
   /**
    * The Class DataMap is the data associated with the schedule.  Note that it has two map structures within it.  One
    * is for a non-repeatable portion of a schedule and the other is for the repeatable portion (list of
    * fields that can be repeated per row).
    */
   public static final class DataMap {

      /** The schedule field data map. */
      private Map<FormField, FieldValue> scheduleFieldDataMap = new HashMap<FormField, FieldValue>();
      
      /** The repeat field data map. */
      private List<Map<FormField, FieldValue>> repeatFieldDataMap = new ArrayList<Map<FormField, FieldValue>>();
      
      /**
       * Gets the field data map.
       *
       * @return the field data map
       */
      public Map<FormField, FieldValue> getFieldDataMap() {
         
         // This returns the live map, so changes made by callers affect this schedule.
         return scheduleFieldDataMap;
      }
      
      /**
       * Adds the field data.
       *
       * @param field the field
       * @param fieldValue the field value
       */
      public void addFieldData(FormField field, FieldValue fieldValue) {
         
         // Values are stored only when present and when the field has an eLabel or is a check box
         // group (whose boxes carry the eLabels); anything else is dropped silently. Fields are
         // keyed through FormField equality, so adding an equal field again replaces the earlier
         // value.
         if (fieldValue.hasValue() && (field instanceof CheckBoxGroup || !StringUtilities.isEmpty(field.geteLabel()))) {
            scheduleFieldDataMap.put(field, fieldValue);
         }
      }
      
      /**
       * Gets the schedule repeat field data map.  This is the list of datamaps, one datamap represents
       * one row.
       *
       * @return the schedule repeat field data map
       */
      public List<Map<FormField, FieldValue>> getScheduleRepeatFieldDataMap() {

         return repeatFieldDataMap;
      }
      
      /**
       * Adds the schedule repeat field data map.
       *
       * @param dataMap the data map
       */
      public void addScheduleRepeatFieldDataMap(Map<FormField, FieldValue> dataMap) {

         // Empty rows are never stored, so list positions count only rows that hold data.
         if (!dataMap.isEmpty()) {
            repeatFieldDataMap.add(dataMap);
         }
      }
   }
   
   /** The form sechedule. */
   private FormSchedule formSechedule;
   
   /** The data maps of the schedule. */
   private List<DataMap> dataMap = new ArrayList<ScheduleDataMap.DataMap>();
   
   /**
    * Gets the form sechedule.
    *
    * @return the formSechedule
    */
   public FormSchedule getFormSechedule() {
      return formSechedule;
   }
   
   /**
    * Sets the form sechedule.
    *
    * @param formSechedule the formSechedule to set
    */
   public void setFormSechedule(FormSchedule formSechedule) {
      this.formSechedule = formSechedule;
   }

   /**
    * Gets the data map.
    *
    * @return the dataMap
    */
   public List<DataMap> getDataMap() {
      return dataMap;
   }
   
   /**
    * Adds the data map.
    *
    * @param data the data
    */
   public void addataMap(DataMap data) {
      // The map is added as given, with no filtering of empty or null entries.
      dataMap.add(data);
   }
}
