/*
 * Collects XDS query results (documents with their nested child documents, folders and
 * associations) into lookup maps by entry UUID and unique ID, and groups them by submission set in
 * an insertion-ordered list plus a map keyed by submission set UUID. Callers first feed content
 * through addPatContent or addContent. They may then sort the groups and swap every identifier and
 * patient ID for generated ones, either with setNewUUids or with createNewsUUids followed by
 * setCreatedUUids. They later restore the originals with reverseUUids. The forward map uidMap and
 * the backward map uidReverseMap link those steps, and the backward map also keeps the fields that
 * the storno preparation blanks, so they can be written back.
 */
package com.lanbelor.adapter.util;

import com.lanbelor.soap.util.UUID;
import com.lanbelor.soap.util.UUIDFactory;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.FolderMetadata;
import com.lanbelor.xds.query.metadata.AssociationItem;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.FolderItem;
import com.lanbelor.xds.query.metadata.PatientContent;
import com.lanbelor.xds.query.metadata.SubmissionSetItem;
import com.tmed.archive.log.ArchiveLogMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Category;

public class SubmissionSetHolder {

    /**
     * Documents keyed by entry UUID, including nested children; a second document with an already
     * present UUID makes _addAllDocs throw.
     */
    private HashMap<String, DocumentItem> allDocs = new HashMap<String, DocumentItem>();
    /**
     * Folders keyed by UUID, filled only from Submission.addDoc, so it spans every submission
     * group of this holder.
     */
    private HashMap<String, FolderItem>   allFolders = new HashMap<String, FolderItem>();
    /**
     * Documents keyed by unique ID; on a duplicate unique ID the later document replaces the
     * earlier one after a warning.
     */
    private HashMap<String, DocumentItem> allDocsUniqueID = new HashMap<String, DocumentItem>();
    /**
     * Original identifier to generated identifier, filled by getNewUUID; once stored, a value is
     * reused for every later lookup of the same original.
     */
    private HashMap<String, String>       uidMap = new HashMap<String, String>();
    /**
     * Generated identifier back to original, plus the values saved by the storno preparation under
     * keys built from a caller-supplied prefix.
     */
    private HashMap<String, String>       uidReverseMap = new HashMap<String, String>();
    /**
     * Groups keyed by submission set UUID; the inner class reaches the holder's maps through the
     * enclosing instance.
     */
    private Submissions                   submissions = new Submissions();

    private Category sysLog = Category.getInstance(SubmissionSetHolder.class.getSimpleName());
//---------------------------------------------------------------------------------------------------------------------    
    public Object clone(){
        SubmissionSetHolder subHolder = new SubmissionSetHolder();
        // HashMap.clone copies only the map structure, so both holders share the same DocumentItem
        // and FolderItem objects and any identifier rewrite on one is visible through the other.
        subHolder.allDocs        = (HashMap<String, DocumentItem>)this.allDocs.clone();
        subHolder.allFolders     = (HashMap<String, FolderItem>)  this.allFolders.clone();
        subHolder.allDocsUniqueID= (HashMap<String, DocumentItem>)this.allDocsUniqueID.clone();
        subHolder.uidMap         = (HashMap<String, String>)      this.uidMap.clone();
        subHolder.uidReverseMap  = (HashMap<String, String>)      this.uidReverseMap.clone();
        // Submissions is cloned on its own, so the copy gets separate Submission objects and lists
        // while the items inside stay shared.
        subHolder.submissions    = (Submissions)                  this.submissions.clone();
        return subHolder;
    }
//---------------------------------------------------------------------------------------------------------------------    
    /** 
     *  Check if this doc has a "RPLC"-Child.
     * 
     *  @param  - the DocumentItem with parentDocID, parentDocREL
     *  @return boolean 
     *
     */
    public boolean hastRPLCChild ( DocumentItem doc) {
        
        // Linear scan over every indexed document, looking for one whose parent ID is this
        // document's UUID.
        HashMap <String,DocumentItem> mapAllDocs = getAllDocs();
        String parRel;
        boolean sw = false;
        String parRelCutted;
        DocumentItem i;
        Iterator it = mapAllDocs.keySet().iterator();
        while ( it.hasNext() ){
            i = mapAllDocs.get((String) it.next() );
            parRel = i.getParentDocumentRelationship();
            parRelCutted = parRel;
            // A document with a null relationship is skipped even if its parent ID matches.
            if  (parRel!=null && doc.getUUID().equals(i.getParentDocumentID()) ) {
                
                // Prefixed association types are cut to the part after the last colon, so
                // "urn:ihe:iti:2007:AssociationType:RPLC" becomes "RPLC"; values without these
                // prefixes are compared whole.
                if ( parRel.startsWith("urn:oasis:names:tc:ebxml-regrep:AssociationType:") ||
                     parRel.startsWith("urn:ihe:iti:2007:AssociationType:")                ){
                    parRelCutted = parRelCutted.substring(parRelCutted.lastIndexOf(":")+1, parRelCutted.length());
                }
                
                // The comparison ignores case, and the first match ends the scan.
                if ( parRel.equalsIgnoreCase("RPLC") || 
                     parRelCutted.equalsIgnoreCase("RPLC")  ) 
                {
                    sw = true;
                    break;
                }
            }
            
            
        }
        return sw;
    }    
//---------------------------------------------------------------------------------------------------------------------    
    public void addPatContent (ArrayList<PatientContent> pcs, ArchiveLogMessage log) throws Exception {
        // Contents are added in list order; if one throws, the ones before it stay indexed.
        for( int i=0 ; i< pcs.size() ; i++){
            addPatContent( pcs.get(i), log);
        }
    }
//---------------------------------------------------------------------------------------------------------------------    
    public void addPatContent (PatientContent pc, ArchiveLogMessage log) throws Exception {
        
        pc.getFolders();
        // Folder documents go first so each is grouped with its folder; loose documents follow
        // with no folder, and associations come last.
        for ( FolderItem folder : pc.getFolders() ) {
            _addAllDocs( folder.getDocuments(), log, folder);
        }
        
        //alle docs ohne folder einfügen
        _addAllDocs( pc.getDocuments(), log, null);

        List<AssociationItem> assocs = pc.getAssociations();
        for (AssociationItem association : assocs) {
            // Associations are only attached to their submission group and are not indexed by any
            // ID.
            _addAssoc(log, association);
        }
    }
//---------------------------------------------------------------------------------------------------------------------    
    public void addContent ( List<DocumentItem> docs, ArchiveLogMessage log) throws Exception {
        // A null list is ignored; documents added here carry no folder.
        if  (docs!=null)
             _addAllDocs( docs, log, null);
    }    
//---------------------------------------------------------------------------------------------------------------------    
    public DocumentItem getDocItemForUUID (String uuid){
        return allDocs.get(uuid);
    }
//---------------------------------------------------------------------------------------------------------------------    
    public FolderItem getFolderForUUID (String uuid){
        return allFolders.get(uuid);
    }
//---------------------------------------------------------------------------------------------------------------------    
    public DocumentItem getDocItemForUniqueID (String uid){
        return allDocsUniqueID.get(uid);
    }
//---------------------------------------------------------------------------------------------------------------------
    public void addContent( FolderItem[] fis, ArchiveLogMessage log) throws Exception {
        if (fis!=null){
            // Each folder's documents, children included, are indexed with that folder; a folder
            // whose document list is null is still registered under its own submission set.
            for( int j=0 ; j< fis.length ; j++){
                
                _addAllDocs( fis[j].getDocuments(), log, fis[j]);
            }
        }
    }
//--------------------------------------------------------------------------------------------------------------------- 
    public void sortSubSets(ArchiveLogMessage log){
        
        log.addFine("[SubHolder] sortSubSets with SubmissionTime ..."); 
        // Only the ordered list is sorted; lookup by submission set UUID through the map is
        // unaffected.
        submissions.sortSubmissions();
    }
//---------------------------------------------------------------------------------------------------------------------    
    public void reverseUUids( ArchiveLogMessage log ) throws Exception {
        
        log.addFine("[SubHolder] reverseUUids ..."); 
        String key;
        Submission s;
        // Needs setNewUUids or setCreatedUUids to have run on every group first; otherwise the
        // per-group call throws on the missing patient mapping or an unmapped identifier.
        Iterator <String> it = submissions.keySet().iterator();
        while ( it.hasNext() ){
            key = it.next();
            s = submissions.get(key);
            s.reverseUUids(log);
        }
    }
//---------------------------------------------------------------------------------------------------------------------    
    public void setNewUUids(String xdsPatId, ArchiveLogMessage log) {
        
        log.addFine("[SubHolder] setNewUUids ..."); 
        String key;
        Submission s;
        // Iteration follows HashMap key order, but getNewUUID reuses stored mappings, so an
        // identifier seen in two groups, such as a shared parent document ID, gets the same new
        // value either way.
        Iterator <String> it = submissions.keySet().iterator();
        while ( it.hasNext() ){
            key = it.next();
            s = submissions.get(key);
            s.setNewsUUids(xdsPatId, log);
        }
    }
//---------------------------------------------------------------------------------------------------------------------    
    public DocumentItem removeDocUniqueID (String uniqueID, ArchiveLogMessage log) {
        
        // Resolves the unique ID to the document and delegates to removeDoc with its entry UUID,
        // so both indexes and the group are updated in one path.
        DocumentItem item = allDocsUniqueID.get(uniqueID);
        if (item!=null)
            removeDoc(item.getUUID(), log);
        else
            log.addFine("[SubHolder] DocItem for removeDocUniqueID NOT found :"+uniqueID);
        
        return item;
    }
//---------------------------------------------------------------------------------------------------------------------    
    public DocumentItem removeDoc (String uuid, ArchiveLogMessage log) {
        
        // Removal from the UUID index happens first; a miss returns null and changes nothing else.
        DocumentItem item = allDocs.remove(uuid);
        Submission s ;
        if (item!=null){
            
            // Drops the unique-ID entry keyed by this document's unique ID.
            allDocsUniqueID.remove(item.getUniqueID());

            SubmissionSetItem sItem = item.getSubmissionSet();
            log.addFine("[SubHolder] removeDoc, DocItem for remove found :"+uuid+", has SubSet :"+(sItem!=null));
            
            if (sItem!=null){
                // The group map is keyed by the submission set UUID at insertion time, so this
                // lookup relies on that UUID not having been rewritten since.
                s = submissions.get(sItem.getUUID());
                log.addFine("[SubHolder] removeDoc, found Submission for docItem with uuid:"+uuid);

                // ArrayList.remove matches by equals and takes out only the first match.
                boolean removed = s.listDocs.remove(item);
                log.addFine("[SubHolder] removeDoc, removed docItem with uuid:"+uuid+" from Submission :"+removed);

                // A group left with no documents is dropped from both the map and the ordered
                // list, even if it still holds folders or associations.
                if ( s.listDocs.size()==0){
                    log.addFine("[SubHolder] removeDoc, Submission.listDocs size == 0, remove Submission with uuid :"+sItem.getUUID());
                    submissions.remove(sItem.getUUID());
                    submissions.listSubmissions.remove(s);
                }
            }
            else
                log.addFine("[SubHolder] removeDoc, found NO Submission for docItem with uuid:"+uuid);
        }
        else
            log.addFine("[SubHolder] removeDoc, DocItem for removeUUID NOT found :"+uuid);
            
        return item;
    }
//---------------------------------------------------------------------------------------------------------------------    
    public String toString() {
        return toString(false);
    }
//---------------------------------------------------------------------------------------------------------------------    
    public String toString(boolean printMData) {
        // The counts in the header come from the group map and the UUID index.
        StringBuffer s = new StringBuffer("SubmissionSetHolder SubmissionCnt :" + submissions.size() +
                                          ", AllDocCnt :"+allDocs.size()+"\n");
        Submission  sub;
        for (int i=0 ; i< submissions.listSubmissions.size() ; i++ ) {
            sub =  submissions.listSubmissions.get(i);
            s.append( sub.toString(printMData,i) );
        }
        
        // The flat document dump is used only when no groups exist but documents are indexed.
        if (submissions.listSubmissions.size()==0 && allDocs.size()>0){
          Iterator it = allDocs.keySet().iterator();
          while ( it.hasNext() ){
              s.append( docToString(allDocs.get((String)it.next())) );
          }

        }
        return s.toString();
    }
//---------------------------------------------------------------------------------------------------------------------    
    private void _addAssoc( ArchiveLogMessage log, AssociationItem assoc) throws Exception {
        // Document and folder are passed as null so addDocToSS takes the association's submission
        // set.
        submissions.addDocToSS(null,null,assoc);
    }
//---------------------------------------------------------------------------------------------------------------------    
    private void _addAllDocs( List<DocumentItem> docItems, ArchiveLogMessage log, FolderItem folder) throws Exception {

        // A null list with a folder still registers that folder; an empty list registers nothing
        // because the loop body never runs.
        if (docItems==null){
            if (folder!=null)
                submissions.addDocToSS(null,folder,null);     // add folder if no docs found
            return;
        }
        
        for (DocumentItem document : docItems) {

            // Checked before inserting, so the earlier document stays; documents already processed
            // in this call remain indexed when it throws.
            if (allDocs.containsKey(document.getUUID()))
                throw new Exception ("SpiritJsfXdsUtil.addAllDocs.duplicateUUID :"+ document.getUUID() );
            
            allDocs.put (document.getUUID(), document);
            // A duplicate unique ID is only logged; the put below makes the newer document win.
            if (allDocsUniqueID.containsKey(document.getUniqueID()) ){
                 log.addWarn("duplicate DocUniqueID new DOC:"+document+", old DOC :"+allDocsUniqueID.get(document.getUniqueID()));
            }
            allDocsUniqueID.put (document.getUniqueID(), document);

            // Groups the document by its own submission set, or the folder's when the document has
            // none.
            submissions.addDocToSS( document, folder, null );
            
            // Children are indexed recursively with the same folder, so a grandchild's duplicate
            // UUID also aborts the whole call.
            _addAllDocs( document.getChildDocuments(), log, folder);
        }
    }
//---------------------------------------------------------------------------------------------------------------------    
    public String docToString (DocumentItem docItem) {
        return "*** DocumentItem , UiD :"+docItem.getUniqueID()+",  UUID :"+docItem.getUUID()+
                ", CreaDate :"+docItem.getCreationTime()+",  status :"+docItem.getDocumentStatus()+
                ",  ParentDocUUID :" + docItem.getParentDocumentID()+
                ",  ParentRel :" + docItem.getParentDocumentRelationship()+"\n";
    }
 //---------------------------------------------------------------------------------------------------------------------   
    public class Submissions extends HashMap<String,Submission>{
        /**
         * Holds the same Submission objects as the map values, in insertion order until
         * sortSubmissions; the list gives the order, the map gives the lookup.
         */
        private ArrayList<Submission> listSubmissions = new ArrayList<Submission>();
        
        public Object clone(){
            Submissions subs = new Submissions();
            // Each Submission is cloned in list order, then every key is pointed at the clone at
            // the original's list position. Submission does not override equals, so indexOf
            // matches by identity.
            subs.listSubmissions = new ArrayList<Submission>( this.listSubmissions.size() );
            for ( int i=0 ; i< this.listSubmissions.size() ; i++ )
                subs.listSubmissions.add( (Submission)this.listSubmissions.get(i).clone() );
            for ( String key : this.keySet() )
                subs.put( key, subs.listSubmissions.get( this.listSubmissions.indexOf( this.get(key) ) ) );
            return subs;
        }
        private void sortSubmissions(){
            
            // Collections.sort is stable, so groups with equal submission times keep their
            // insertion order.
            Collections.sort( listSubmissions, new SubmissionsSorter() );
        }
        
        private void addDocToSS( DocumentItem docItem, FolderItem f, AssociationItem assocItem) throws Exception {
            
            // The submission set is taken from the document, then the association, then the
            // folder; for example, a document without a set inside a folder that has one lands in
            // the folder's group.
            SubmissionSetItem ss = null;
            if (docItem!=null && docItem.getSubmissionSet()!=null)
                ss = docItem.getSubmissionSet();
            else if (assocItem!=null && assocItem.getSubmissionSet()!=null)
                ss = assocItem.getSubmissionSet();
            else
            if( f!=null && f.getSubmissionSet()!=null)
                ss = f.getSubmissionSet();
            
            // If none of the three items carries a submission set, nothing is grouped and the call
            // throws.
            if (ss==null)
                throw new Exception("Submissions.addDocToSS SubSet is null -> unable to add to null SubSet ! "+
                        "\n docItem :"+docItem+" \n assoc :"+assocItem+" \n folder :"+f);
            
            Submission s = submissions.get(ss.getUUID());
            // The first item for an unseen submission set UUID creates the group and registers it
            // in both the list and the map.
            if (s==null){
                s = new Submission(ss);
                listSubmissions.add( s );
                put( ss.getUUID(), s);
            }
            
            s.addDoc( docItem, f, assocItem);
        }

        public ArrayList<Submission> getListSubmissions() {
            return listSubmissions;
        }
    }
//---------------------------------------------------------------------------------------------------------------------       
    public class Submission {
        /**
         * Folders of this group without duplicates; documents and associations are appended as
         * they arrive.
         */
        private ArrayList <FolderItem> listFolders = new ArrayList<FolderItem>();
        private ArrayList <DocumentItem> listDocs = new ArrayList<DocumentItem>();
        private ArrayList <AssociationItem> listAssocs = new ArrayList<AssociationItem>();
        private SubmissionSetItem ss = null;
        
        /**
         * Patient ID the submission set had before setNewsUUids or setCreatedUUids replaced it;
         * reverseUUids writes it back.
         */
        private String mappedXdsPatID = null;
        /**
         * Patient ID that replaced the original; reverseUUids only checks that it is set, as proof
         * that a forward mapping ran.
         */
        private String mappedXdsPatIDFrom = null;

        public Object clone(){
            Submission subs = new Submission(this.ss);
            // Lists are copied shallowly, so the clone shares the items and the submission set
            // object with the original.
            subs.listFolders = (ArrayList<FolderItem>) this.listFolders.clone();
            subs.listDocs    = (ArrayList<DocumentItem>) this.listDocs.clone();
            subs.listAssocs  = (ArrayList<AssociationItem>) this.listAssocs.clone();
            subs.mappedXdsPatID = this.mappedXdsPatID;
            subs.mappedXdsPatIDFrom = this.mappedXdsPatIDFrom;
            subs.ss = this.ss;

            return subs;
        }
        
        public Submission (SubmissionSetItem ss) {
            this.ss = ss;
        }
        
        public void sortDocs(){
            
            // Sorts by creation time through toDate. Reordering between prepareDocsForStorno and
            // reverseStornoDocsToOrig breaks the restore, which is keyed by list index.
            Collections.sort( listDocs, new DocSorter() );
        }
        
        private void addDoc( DocumentItem docItem, FolderItem f, AssociationItem assocItem){
            if( docItem!=null)
                listDocs.add( docItem );
            if( f!=null) {
                // Each add rewrites the holder-wide folder index, so the latest folder object for
                // a UUID is the one kept.
                allFolders.put( f.getUUID(),f ); 
                // contains uses FolderItem.equals to keep the folder list free of repeats.
                if (!listFolders.contains( f ))
                    listFolders.add( f );
            }
            if( assocItem!=null)
                listAssocs.add( assocItem );
        }

        public SubmissionSetItem getSs() {
            return ss;
        }

  
        
        public String toString() {
            return "## Submission -> UiD :"+ss.getUniqueID()+",  UUID :"+ss.getUUID()+
                    ", DocCnt :"+listDocs.size()+", AssocCnt :"+listAssocs.size()+", FolderCnt :"+listFolders.size()+ 
                    ",  CreaTime :"+ss.getSubmissionTime()+" ##";
        }
        
        public String toString(boolean printMData, int subCnt) {
            StringBuffer s=new StringBuffer();
            String eReturn="";
            // With metadata printing on, every entry starts on a new line and the full item dump
            // follows its summary line.
            if ( printMData) eReturn = "\n";
            s.append("## SubSet["+subCnt+"] "+ toString()+"\n");
            if ( printMData ) s.append( ss );
            
            for (int a=0 ; a<listDocs.size() ; a++ ){
                s.append(eReturn+"-------------["+subCnt+"] Doc["+a+"]  , UiD :"+ listDocs.get(a).getUniqueID()+",  UUID :"+listDocs.get(a).getUUID()+
                        ", CreaDate :"+listDocs.get(a).getCreationTime()+"\n                 Doc["+a+"] status :"+listDocs.get(a).getDocumentStatus()+
                        ",  ParentDocUUID :" + listDocs.get(a).getParentDocumentID()+
                        ",  ParentRel :" + listDocs.get(a).getParentDocumentRelationship()+
                        ",  Sub :" + listDocs.get(a).getDescription()+"\n");
                
                if ( printMData ) s.append( listDocs.get(a).toString(false,false,false, false) );
            }
            
            for (int a=0 ; a<listFolders.size() ; a++ ){
                s.append(eReturn+"-------------["+subCnt+"] Folder["+a+"]  , UiD :"+ listFolders.get(a).getUniqueID()+",  UUID :"+listFolders.get(a).getUUID()+"\n");
                if ( printMData ) s.append( listFolders.get(a).toString(false ,false,false ) );
            }
            
            for (int a=0 ; a<listAssocs.size() ; a++ ){
                s.append(eReturn+"-------------["+subCnt+"] Assoc["+a+"]  , AssocType :"+ listAssocs.get(a).getAssociationType()+",  ID :"+listAssocs.get(a).getId()+
                        ",  Src :"+listAssocs.get(a).getSource()+",  Target :"+listAssocs.get(a).getTarget()+"\n");
                
                if ( printMData ) s.append ( listAssocs.get(a).toString(false) );
            }
            
            return s.toString();
        }
        
        public String docToString (DocumentItem docItem) {
            return SubmissionSetHolder.this.docToString(docItem);
        }

        public ArrayList<DocumentItem> getListDocs() {
            return listDocs;
        }

        public ArrayList<AssociationItem> getListAssocs() {
            return listAssocs;
        }

        public ArrayList<FolderItem> getListFolders() {
            return listFolders;
        }
        
        public DocumentMetadata[] getDocumentMetadataConverted() throws Exception {
            
            // An empty list gives an empty array; every element must be a DocumentMetadata, or
            // toArray throws ArrayStoreException.
            return getListDocs().size()==0 ? new DocumentMetadata[0] : getListDocs().toArray(new DocumentMetadata[0]);
        }
        
        public FolderMetadata[] getFolderMetadataConverted() throws Exception {
            
            // Unlike the document variant, returns null rather than an empty array when the group
            // has no folders.
            return getListFolders().size()==0 ? null : getListFolders().toArray(new FolderMetadata[0]);
        }
        
        public FolderMetadata getFirstFolderMetadataConverted() throws Exception {
            
            if ( getListFolders().size()==0)
                return null;
            
            // A group holding more than one folder is rejected instead of picking one.
            if (getListFolders().size()>1 ){
                throw new Exception ("more than one folder found for same submission ( REINI is not supporting this )");
            }
                
            return getListFolders().get(0);
        }
        
        public String getReversedUUID (String UUID,  ArchiveLogMessage log, String whatUUID  ) throws Exception {
            // Always passes errorOnNull true, so an unmapped identifier throws.
            return SubmissionSetHolder.this.getReversedUUID(UUID, log, whatUUID, true);
        }
        
        public void prepareDocsForStorno(ArchiveLogMessage log, String ident ) {
        
            log.addFine("[SubHolder] prepareDocsForStorno ....");
            // The real submission set UUID is saved under a fixed key before the placeholder
            // "mySS" is set. The key carries no ident prefix, so a second preparation before
            // reversal overwrites it.
            uidReverseMap.put("setSubmissionSetUUIDmySS", getSs().getUUID());
            getSs().setUUID("mySS");
            for( int i=0 ; i<listDocs.size() ; i++){
                DocumentItem item = (DocumentItem)listDocs.get(i);
                // The loop index becomes part of the placeholder UUID, so the list order must stay
                // unchanged until reverseStornoDocsToOrig.
                prepareDocForStorno( item, log, i, true, ident );
            }
        }
        
        private void prepareDocForStorno( DocumentItem item, ArchiveLogMessage log, int docCnt , boolean map, String ident){
        
            // The current UUID is captured first because it becomes the document's own parent ID
            // below, making the entry a replacement of itself.
            String parentDocId = item.getUUID();
            log.addFine("[SubHolder] prepareDocsForStorno: for DocUUID= "+parentDocId+" belonging to XdsPatId= "+item.getPatientID()+" (localPatId= "+item.getSourceRecordTargetID()+"), mapUUIDs :"+map );
                        
            // Each value is saved under ident, field name and current UUID; with ident "A" and
            // UUID "u1" the URI key is "AsetURIu1". With map false the fields are blanked without
            // being saved.
            if (map) uidReverseMap.put(ident+"setURI"+item.getUUID(), item.getURI() );
                        item.setURI(null);
            
            // Size is stored in its string form, so reverseStornoDocsToOrig hands a string back to
            // setSize.
            if (map) uidReverseMap.put(ident+"setSize"+item.getUUID(), item.getSize()+"" );
                        item.setSize(null);
                        
            if (map) uidReverseMap.put(ident+"setHash"+item.getUUID(), item.getHash() );
                        item.setHash(null);
                        
           if (map) uidReverseMap.put(ident+"setParentDocumentID"+item.getUUID(), item.getParentDocumentID() );
                        item.setParentDocumentID(parentDocId);
                        
           if (map) uidReverseMap.put(ident+"setParentDocumentRelationship"+item.getUUID(), item.getParentDocumentRelationship() );
                        item.setParentDocumentRelationship("RPLC");
                        
           // The UUID is saved last, under the placeholder key ident+"myDocument"+index, so
           // reversal can recover it first and then rebuild the other keys from it.
           if (map) uidReverseMap.put(ident+"myDocument"+docCnt , item.getUUID() );
                        item.setUUID(ident+"myDocument"+docCnt);
        }
        
        
        public void reverseStornoDocsToOrig(ArchiveLogMessage log, String ident) throws Exception {
        
            log.addFine("[SubHolder] reverseStornoDocsToOrig ....");
            // errorOnNull is false throughout this method, so a missing key writes null back
            // instead of throwing.
            getSs().setUUID( SubmissionSetHolder.this.getReversedUUID("setSubmissionSetUUIDmySS", log, "getSubmissionSetUUID(reverseStornoDocsToOrig)", false) );
            
            for( int i=0 ; i<listDocs.size() ; i++){
                DocumentItem item = (DocumentItem)listDocs.get(i);
                
                log.addFine("[SubHolder] reverseStornoDocsToOrig: for DocUUID= "+item.getUUID()+" belonging to XdsPatId= "+item.getPatientID()+" (localPatId= "+item.getSourceRecordTargetID()+")" );

                // The UUID must be restored before the other fields because their keys were built
                // from the original UUID; index i must equal the index used during preparation.
                item.setUUID(                           SubmissionSetHolder.this.getReversedUUID(ident+"myDocument"+i      , log, "getUUID"                    ,false)  );
                item.setURI(                            SubmissionSetHolder.this.getReversedUUID(ident+"setURI"+item.getUUID(), log, "getUri(reverseStornoDocsToOrig)"   ,false) );
                item.setSize(                           SubmissionSetHolder.this.getReversedUUID(ident+"setSize"+item.getUUID(), log, "getSize(reverseStornoDocsToOrig)"  ,false) );
                item.setHash(                           SubmissionSetHolder.this.getReversedUUID(ident+"setHash"+item.getUUID(), log, "getHash(reverseStornoDocsToOrig)"  ,false) );
                item.setParentDocumentID(               SubmissionSetHolder.this.getReversedUUID(ident+"setParentDocumentID"+item.getUUID(), log, "getParentDocumentID(reverseStornoDocsToOrig)", false) );
                item.setParentDocumentRelationship(     SubmissionSetHolder.this.getReversedUUID(ident+"setParentDocumentRelationship"+item.getUUID(), log, "getParentDocumentRelationship(reverseStornoDocsToOrig)", false) );
                

            }
        }
        
        public void reverseUUids ( ArchiveLogMessage log ) throws Exception {
            log.addFine("[SubHolder] reverseUUids...........");
            // Reversal uses errorOnNull true, so any identifier not produced by getNewUUID throws.
            // The set's IDs change before the patient check, so a throw there leaves them already
            // reversed.
            ss.setUniqueID(        SubmissionSetHolder.this.getReversedUUID(ss.getUniqueID()  , log, "SubSetUniqueID"   , true ) );
            ss.setUUID(            SubmissionSetHolder.this.getReversedUUID(ss.getUUID()      , log, "SubSetUUID"       , true ) );
            // mappedXdsPatIDFrom is set only by setCreatedUUids and setNewsUUids, so this enforces
            // that one of them ran on this group first.
            if (mappedXdsPatIDFrom==null)
                throw new Exception ("SubmissionSetHolder reverseUUids mappedXdsPatIDFrom is null ") ;
            ss.setPatientID(mappedXdsPatID      );

            DocumentItem doc ;
            for( int i=0 ; i<listDocs.size() ; i++){
                doc = listDocs.get(i);
                doc.setUUID( SubmissionSetHolder.this.getReversedUUID( doc.getUUID()           , log, "DocUUID"        , true ) );
                doc.setPatientID(mappedXdsPatID                     );
                // A null parent ID passes through as null without a lookup.
                doc.setParentDocumentID(SubmissionSetHolder.this.getReversedUUID( doc.getParentDocumentID(), log, "DocParentID"   , true ) );
            }
            
            FolderItem f;
            for( int i=0 ; i<listFolders.size() ; i++){
                f = listFolders.get(i);
                f.setUUID( SubmissionSetHolder.this.getReversedUUID(f.getUUID()                , log, "FolderUUID"       , true ) );
                f.setPatientID(mappedXdsPatID                       );
            }
        }
        
        public void createNewsUUids (  ArchiveLogMessage log ){
            log.addFine("[SubHolder] createNewsUUids...........");
            // Only fills uidMap and uidReverseMap, discarding the results and leaving the items
            // untouched; setCreatedUUids then writes the stored values in.
            getNewUUID(ss.getUniqueID()  , null, log, "SubSetUniqueID"    );
            getNewUUID(ss.getUUID()      , null, log, "SubSetUUID"        );

            DocumentItem doc ;
            for( int i=0 ; i<listDocs.size() ; i++){
                doc = listDocs.get(i);
                getNewUUID( doc.getUUID()            , null, log, "DocUUID"         );
                getNewUUID( doc.getParentDocumentID(),null, log, "DocParentID"    );
            }
            
            FolderItem f;
            for( int i=0 ; i<listFolders.size() ; i++){
                f = listFolders.get(i);
                getNewUUID( f.getUUID()               , null, log, "FolderUUID"        );
            }
        }
        

        
        public void setCreatedUUids (String xdsPatId ,  ArchiveLogMessage log ) throws Exception {
            log.addFine("[SubHolder] setCreatedUUids...........");
            // getCreatedUUIDForOrgUUID returns null for an identifier without a stored mapping, so
            // createNewsUUids or getNewUUID must have covered it first, or the field becomes null.
            ss.setUniqueID(getCreatedUUIDForOrgUUID(ss.getUniqueID(), "SubSetUniqueID", log ) );
            ss.setUUID(    getCreatedUUIDForOrgUUID(ss.getUUID(), "SubSetUUID", log )     );

            mappedXdsPatIDFrom = xdsPatId;
            // The original patient ID is saved before the overwrite so reverseUUids can restore
            // it.
            mappedXdsPatID      = ss.getPatientID()                        ;
            ss.setPatientID(xdsPatId                );

            DocumentItem doc ;
            for( int i=0 ; i<listDocs.size() ; i++){
                doc = listDocs.get(i);
                doc.setUUID(                      getCreatedUUIDForOrgUUID(doc.getUUID(),           "DocUUID", log ) );
                doc.setPatientID(xdsPatId                                                               );
                doc.setParentDocumentID(          getCreatedUUIDForOrgUUID(doc.getParentDocumentID(),"DocParentID", log ) );
            }
            
            FolderItem f;
            for( int i=0 ; i<listFolders.size() ; i++){
                f = listFolders.get(i);
                f.setUUID( getCreatedUUIDForOrgUUID(f.getUUID(),     "FolderUUID", log ) );
                f.setPatientID(xdsPatId );
            }
        }
        
        public void setNewsUUids ( String xdsPatId, ArchiveLogMessage log ){
            log.addFine("[SubHolder] setNewsUUids...........");
            // Mappings are cached, so a document whose parent ID equals another document's UUID
            // keeps the link: both values become the same generated identifier.
            ss.setUniqueID(getNewUUID(ss.getUniqueID()  , null, log, "SubSetUniqueID"    ) );
            ss.setUUID(    getNewUUID(ss.getUUID()      , null, log, "SubSetUUID"        ) );
            mappedXdsPatIDFrom = xdsPatId;
            mappedXdsPatID = ss.getPatientID();
            ss.setPatientID(xdsPatId);
            
            DocumentItem doc ;
            for( int i=0 ; i<listDocs.size() ; i++){
                doc = listDocs.get(i);
                doc.setUUID( getNewUUID( doc.getUUID()           ,null, log, "DocUUID"             ) );
                doc.setPatientID(xdsPatId                       );
                doc.setParentDocumentID(getNewUUID( doc.getParentDocumentID(),null, log, "DocParentID"        ) );
            }
            
            FolderItem f;
            for( int i=0 ; i<listFolders.size() ; i++){
                f = listFolders.get(i);
                f.setUUID( getNewUUID( f.getUUID()               ,null, log, "FolderUUID"              ) );
                f.setPatientID(xdsPatId                           );
            }
        }
        
        
        public String getCreatedUUIDForOrgUUID (String orgUUID, String whatUUID, ArchiveLogMessage log ) throws Exception {
            return SubmissionSetHolder.this.getCreatedUUIDForOrgUUID( orgUUID,whatUUID, log );
        }
        
    }
    
//--------------------------------------------------------------------------------------------------------------------- 
    /**
     * Helper Class to sort Submissions
     */
    class SubmissionsSorter implements Comparator {

        public int compare(Object v1, Object v2) {


            // Groups are ordered by submission set submission time.
            SubmissionSetItem o1= ((Submission)v1).ss;
            SubmissionSetItem o2= ((Submission)v2).ss;

            Date d = toDate(o1.getSubmissionTime());
            Date d2= toDate(o2.getSubmissionTime());

            // Compares epoch milliseconds, so an unparseable-length time that became the current
            // clock value sorts after any earlier time.
            if (d.getTime()<d2.getTime()) return -1;
            else if (d.getTime()==d2.getTime()) return 0;
            else return 1;
        }
    }
    
    /**
     * Helper Class to sort docs
     */
    class DocSorter implements Comparator {

        public int compare(Object v1, Object v2) {
            
            DocumentItem o1= (DocumentItem) v1;
            DocumentItem o2= (DocumentItem) v2;

            Date d = toDate(o1.getCreationTime());
            Date d2= toDate(o2.getCreationTime());

            if (d.getTime()<d2.getTime()) return -1;
            else if (d.getTime()==d2.getTime()) return 0;
            else return 1;
        }
    }
    
//--------------------------------------------------------------------------------------------------------------------     
    static Date toDate (String time) {
        // Calendar.getInstance starts at the current time, which is what a null or short string
        // returns, with its milliseconds left as they are.
        java.util.Calendar cal = java.util.Calendar.getInstance();
        // Expects digits laid out as yyyyMMdd, optionally followed by HH, mm and ss; missing hour,
        // minute or second parts default to zero, and a non-digit in a used position throws
        // NumberFormatException.
        if ( time!=null && time.length()>= 8 ){
            int h = 00;
            if ( time.length()>= 10) h = Integer.parseInt(time.substring(8, 10 ));
            int m = 00;
            if ( time.length()>= 12) m = Integer.parseInt(time.substring(10,12 ));
            int s = 00;
            if ( time.length()>= 14) s = Integer.parseInt(time.substring(12,14 ));
            // Calendar months are zero-based, so the parsed month is decreased by one.
            cal.set( Integer.parseInt(time.substring(0, 4 )), 
                     Integer.parseInt(time.substring(4, 6 ))-1,
                     Integer.parseInt(time.substring(6, 8 )),
                     h, m, s);
            // Milliseconds are cleared so two equal parsed times compare as equal.
            cal.set(java.util.Calendar.MILLISECOND, 0);
        }
        else
            System.out.println("SubmissionsSorter: !!!!!!  no SubmissionSetItem !!!!!! CreationTime > !!!! >"+time );
        
        return cal.getTime();
        
    }

    
//--------------------------------------------------------------------------------------------------------------------  
    
    public HashMap<String, DocumentItem> getAllDocs() {
        // Returns the live map, so changes by the caller affect the holder's index.
        return allDocs;
    }

    public Submissions getSubmissions() {
        return submissions;
    }
//===================================================================================================================    
    public String getReversedUUID (String UUID, ArchiveLogMessage log, String whatUUID, boolean errorOnNull  ) throws Exception {
        // A null identifier returns null before any lookup, even when errorOnNull is true.
        if (UUID==null)
            return null;
        // Keys are either identifiers generated by getNewUUID or the storno keys built from ident,
        // field name and UUID.
        String mappedUid = uidReverseMap.get(UUID);
        if  (errorOnNull && mappedUid==null)
            throw new Exception ( "No mapped UUID ("+whatUUID+") found for :"+UUID );
            
        log.addFine("[SubHolder] getReversedUUID, ("+whatUUID+") for :"+UUID+", return:"+mappedUid);
        return mappedUid;
    }    

    private String getCreatedUUIDForOrgUUID (String orgUUID, String whatUUID, ArchiveLogMessage log ) throws Exception {
        // Performs no generation and never throws; an unknown identifier simply yields null.
        String newUid = uidMap.get(orgUUID);

        log.addFine("[SubHolder] getCreatedUUIDForOrgUUID,  ("+whatUUID+"), orgUUID :"+orgUUID+", createdUUID :"+newUid);
        return newUid;
    }    

    public String getNewUUID (String oldUUID, String newUUID, ArchiveLogMessage log, String whatUUID) {
        
        // A null identifier is neither mapped nor recorded.
        if (oldUUID==null){
            log.addFine("[SubHolder] getNewUUID, created newUID for ("+whatUUID+") old UUID is NULL -> return null"  );
            return null;
        }

        // A cached mapping wins, and the newUUID argument is then ignored.
        String newUid = uidMap.get(oldUUID);

        if ( newUid == null ) {

            if (newUUID==null){
                UUIDFactory uf = UUIDFactory.getInstance();
                UUID uuid = uf.newUUID();
                // Generated values get the "urn:uuid:" prefix in front of the UUID text.
                newUid = "urn:uuid:"+uuid;
            }
            else
                newUid = newUUID;
            
            // Both directions are stored together so reverseUUids can later resolve the generated
            // value back to the original.
            uidMap.put( oldUUID,newUid );
            uidReverseMap.put( newUid,oldUUID);
            log.addFine("[SubHolder] getNewUUID, created newUID for ("+whatUUID+") newUUID '"+newUid+"', "+
                    "oldUUID '"+oldUUID+"', save to mapUUids and mapReverseUUids" );
        }
        else
            log.addFine("[SubHolder] getNewUUID, do NOT created newUID for ("+whatUUID+") ( found in mapUUids -> use cached one ) newUUID '"+newUid+"', "+
                    "oldUUID '"+oldUUID+"'" );
        return newUid;
    }
 //=========================================================================================================================   
}
