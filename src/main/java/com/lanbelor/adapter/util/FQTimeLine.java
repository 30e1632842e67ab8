/*
 * Records which processing steps have finished for a forward entry, as keys in a map stored by
 * Java serialization in the ForwardDto's error-object bytes. The two-argument constructor loads
 * any stored map. Callers check isDone before a step, call addTimeLineInfo after it and then
 * writeTimeLineInfo to store the map back. A write that follows a change needs the dto, so it
 * depends on the two-argument constructor.
 */
package com.lanbelor.adapter.util;

import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.dto.forward.ForwardDto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Keeps track of processing steps already done for a forward entry,
 * stored serialized in the error object of the {@link ForwardDto}.
 */
public class FQTimeLine {
    
    /**
     * Raw map keyed by step name; isDone looks only at keys, so the stored values are
     * informational.
     */
    private  HashMap mapTimeLineInfo = new HashMap();
    /**
     * Set by addTimeLineInfo so that writeTimeLineInfo serializes only when something was added.
     */
    private boolean timeLineChanged = false;
    private ForwardDto dto = null;
    private ArchiveLogMessage log = null;
    
    public FQTimeLine(ArchiveLogMessage log) {
        this.log = log;
    }
    
    public FQTimeLine(ForwardDto dto,ArchiveLogMessage log) throws Exception {
        this.dto = dto;
        this.log = log;
        readTimeLineInfo();
    }
    
    public  void addTimeLineInfo(String key,String val){
        log.addFine("FQTimeLine.addTimeLineInfo.key :"+key+", val:"+val);
        mapTimeLineInfo.put(key, val);
        timeLineChanged = true;
    }
    
    public boolean isDone(String key) {
        
        // Only the key's presence counts; an entry added with a null value still marks the step as
        // done.
        boolean done = mapTimeLineInfo.containsKey(key);
        if (done){
            log.addInfo("FQTimeLine.isDone.key :"+key+", done:"+done);
        }else {
          log.addFine("FQTimeLine.isDone.key :"+key+", done:"+done);
        }
        return done;
    }
    
    public  void writeTimeLineInfo()  throws Exception{
        log.addFinest("FQTimeLine.writeTimeLineInfo.timeLineChanged :"+timeLineChanged);
        if (timeLineChanged){
            log.addFinest("FQTimeLine.writeTimeLineInfo.mapTimeLineInfo :"+mapTimeLineInfo);
            ByteArrayOutputStream outb = new    ByteArrayOutputStream( );
            ObjectOutputStream objOut = new ObjectOutputStream( outb );
            objOut.writeObject( mapTimeLineInfo );
            objOut.close();
            
            // Replaces the dto's error object with the whole serialized map, not just the new
            // entries.
            dto.setErrorObj(outb.toByteArray());
        }
            
    }
    
    public void readTimeLineInfo()  throws Exception{
            byte[] be = dto.getErrorObj();
            // Null or empty bytes leave the fresh empty map in place, so no step counts as done.
            if (be!=null && be.length>0 ){
                ObjectInputStream objIn =new ObjectInputStream( new ByteArrayInputStream(be) );
                mapTimeLineInfo = (HashMap)objIn.readObject();
                objIn.close();
                log.addFinest("FQTimeLine. readTimeLineInfo.timeLineObj NOT NULL !! use mapTimeLineInfo :"+mapTimeLineInfo);
            }else {
                log.addFinest("FQTimeLine. NO readTimeLineInfo.timeLineObj == null or empty !! use mapTimeLineInfo :"+mapTimeLineInfo);
            }
    }
    
}
