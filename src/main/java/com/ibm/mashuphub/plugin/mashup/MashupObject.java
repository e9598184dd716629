/*
 * Wraps one catalog entry that holds a mashup flow model and makes that model storable, compilable
 * and runnable. Storing saves the model as the entry's "mashup" attribute, translates it through
 * an XSL stylesheet, parses it into a FlowGraph, and records the plan's mime type, URL parameters,
 * serialized work unit (resource "mashup") and feed dependencies before clearing the cached feed.
 * Executing without a model deserializes that stored plan, recompiling from the saved attribute
 * when the plan is missing or unreadable. Executing or previewing with a model translates and
 * parses it on the spot. The inputModel and runtimeModel fields are shared between load, store and
 * the getters, so a model must be loaded or stored before getInputModel or getRuntimeModel
 * succeed.
 */
package com.ibm.mashuphub.plugin.mashup;

import com.ibm.damia.DamiaException;
import com.ibm.damia.DamiaInternalError;
import com.ibm.damia.MashupWorkUnit;
import com.ibm.mashuphub.ProductInfo;
import com.ibm.damia.VarInfo;
import com.ibm.damia.compiler.FlowGraph;
import com.ibm.damia.compiler.MFlow;
import com.ibm.damia.extservice.ContentRetriever;
import com.ibm.mashuphub.cache.Cache;
import com.ibm.mashuphub.cache.CacheException;
import com.ibm.mashuphub.cache.CacheManager;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.Parameter;
import com.ibm.mashuphub.model.dataobject.Resource;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.plugin.mashup.utils.MashupMessages;
import com.ibm.mashuphub.plugin.mashup.utils.MashupUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.OptionalDataException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Each instance is bound to one entry and one request; the request data supplies the cloning user,
 * the user agent and the mashup requestors used at run time.
 */
public class MashupObject implements IMashable{

    /* Length of the trailing "</mhub-meta></result>" in preview output,
     * stripped before the non-fatal error information is appended.
     */
    static final short INDEX_MHUB_META = 21;

    private static final Log log = LogFactory.getLog(MashupObject.class);


    /**
     * The entry whose attribute, resources, parameters, mime type and dependencies are read and
     * rewritten by load, store and the plan helpers.
     */
    private Entry entry;
    private RequestData rdata;
    private String pluginId;
    private String objectId;
    private String creatorId;
    /**
     * Null until load or store assigns it; getInputModel throws while it is null and
     * getRuntimeModel needs it to translate.
     */
    private String inputModel;
    /**
     * Translated runtime form of the model, filled lazily by getRuntimeModel or replaced on every
     * compileAndStorePlan.
     */
    private String runtimeModel;
    /**
     * Read from configuration in the constructor, which rejects null or empty; cloneObject uses it
     * to generate the clone's URL.
     */
    private String baseUrl;
    /**
     * Created once per object from the request data and handed to every work unit;
     * addFeedDependencies casts it back to MHubContentRetriever, so it must stay that type.
     */
    private ContentRetriever retrieverImpl;

    /********************************************************************
     * Method : copyright
     *
     * Description : Produces the copyright notice.
     ********************************************************************/
    static final String copyright()
        {
        return("\n\n" +
               "Licensed Materials - Property of Example Vendor\n" +
               "Package: com.ibm.mashuphub\n" +
               "(C) Copyright Example Vendor 2007,2008. All Rights Reserved.\n" +
               "US Government Users Restricted Rights - Use, duplication or\n" +
               "disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n\n");
    }  //  End copyright

    /**
     * Runs once when the class is initialized, so annotator registration happens before any
     * instance exists; an exception thrown here fails class initialization.
     */
    static
    {
        initializeAnnotatorDataSource();
    }

    /************************************************************************
     * Method : Constructor
     ***********************************************************************/
    public MashupObject(Entry entry, String pluginId, RequestData rdata)
    {
        // The entry is checked first because its ids are read right below; the pluginId and
        // baseUrl checks come after the fields are assigned, but their exceptions still abort
        // construction.
        if (entry == null)
        {
            throw new IllegalArgumentException(
                    MashupMessages.getString("CDHED0004E"));
        }
        this.rdata = rdata;
        this.entry = entry;
        this.pluginId = pluginId;
        this.objectId = entry.getObjectId();
        this.creatorId = entry.getCreatorId();
        this.baseUrl = ConfigFileHelper.getBaseURL();

        if (pluginId == null || pluginId.equals(""))
        {
            throw new IllegalArgumentException(
                    MashupMessages.getString("CDHED0005E"));
        }

        if (baseUrl == null || baseUrl.equals(""))
        {
            throw new IllegalArgumentException(
                    MashupMessages.getString("CDHED0006E"));
        }

        // Every object gets its own retriever tied to this request's data.
        retrieverImpl = new MHubContentRetriever(rdata);
    } //  End Constructor

    public Entry getEntry()
    {
        return entry;
    }

    /************************************************************************
     * Method : cloneObject
     *
     * Description :Clones itself and returns a clone.
     ***********************************************************************/
    @Override
    public IMashable cloneObject()
    throws MashupException
    {
        // The clone is created for the user of the current request, not for the original creator.
        String currentUser = rdata.getUsername();
        String cloneId = null;
        Entry cloneEntry = null;
        MashupObject clonedMashupObj = null;
        try
        {
            cloneId = PluginHelper.cloneEntry(this.objectId,currentUser,true);
            // A null id and a HubException both end as CDHED0300E, the second keeping the cause.
            if (cloneId == null)
            {
                throw new MashupException("CDHED0300E");
            }
            cloneEntry = PluginHelper.getEntryByID(cloneId);
            // The URL is generated before wrapping so the clone's entry carries a link built from
            // the same base URL and plugin id.
            cloneEntry.generateURL(baseUrl, pluginId);
        }
        catch (HubException ex)
        {
            throw new MashupException("CDHED0300E",ex);
        }
        // The new object has no input or runtime model yet; callers must call load on it before
        // getInputModel or getRuntimeModel.
        clonedMashupObj= new MashupObject(cloneEntry,this.pluginId,this.rdata);
        return clonedMashupObj;
    } //  End cloneObject

    /************************************************************************
     * Method : dispose
     ***********************************************************************/
    @Override
    public void dispose()
    throws MashupException
    {
    } //  End dispose

    /************************************************************************
     * Method : exec
     ***********************************************************************/
    @Override
    public MashupResult exec(Map<String, String> params)
    throws MashupException
    {
        // A null model selects the stored, serialized plan instead of translating a model on
        // demand.
        return internalExec(null, false, params);
    } //  End exec

    /************************************************************************
     * Method : exec
     ***********************************************************************/
    @Override
    public MashupResult exec(String model, Map<String, String> params)
        throws MashupException
    {
        // execute a mashup model instance directly, without materializing the
        // underlying runtime object.
        return internalExec(model, false, params);
    } // End exec

    /************************************************************************
     * Method : getCreatorId
     *
     * Description : Gets the creatorId for this mashup.
     ***********************************************************************/
    @Override
    public String getCreatorId()
    throws MashupException
    {
        return creatorId;
    } //  End getCreatorId

    /************************************************************************
     * Method : getInputModel
     ***********************************************************************/
    @Override
    public String getInputModel()
    throws MashupException
    {
        // Throws until load or store has set the model.
        if(this.inputModel == null)
        {
           throw new MashupException("CDHED0301E");
        }
        return this.inputModel;
    } //  End getInputModel

    /************************************************************************
     * Method : getObjectId
     ***********************************************************************/
    @Override
    public String getObjectId()
    throws MashupException
    {
        return this.objectId;
    } //  End getObjectId

    /************************************************************************
     * Method : setObjectId
     *
     * Description : Sets the objectId.
     ***********************************************************************/
    public void setObjectId(String id)
    {
        // Changes the id used for the stored plan resource and cache removal; the wrapped entry
        // itself is not changed.
        this.objectId = id;
    }

    /************************************************************************
     * Method : getRuntimeModel
     ***********************************************************************/
    @Override
    public String getRuntimeModel()
    throws MashupException
    {
        // Translated at most once with action "Model Retrieval" and then cached; a later store
        // replaces the cached value.
        if(this.runtimeModel == null)
        {
           if(this.inputModel == null)
           {
             throw new MashupException("CDHED0003E");
           }
           else
           {
              this.runtimeModel = translateModel(this.inputModel, "Model Retrieval");
           }
        }
        return this.runtimeModel;
    } //  End getRuntimeModel

    /************************************************************************
     * Method : load
     ***********************************************************************/
    @Override
    public String load()
    throws MashupException
    {
        // Reads the same "mashup" attribute that storeInputModel writes; a missing attribute
        // yields null, which later makes translation fail.
        inputModel = entry.getAttribute("mashup");
        return inputModel;
    } //  End load

    /************************************************************************
     * Method : preview
     ***********************************************************************/
    @Override
    public MashupResult preview(String model, Map<String, String> params)
    throws MashupException
    {
        // Preview always translates the supplied model and returns limited, preview-formatted
        // output.
        return internalExec(model, true, params);
    } //  End preview

    /************************************************************************
     * Method : setCreatorId
     ***********************************************************************/
    @Override
    public void setCreatorId(String creatorId)
    throws MashupException
    {
        this.creatorId = creatorId;
    } //  End setCreatorId

    /************************************************************************
     * Method : store
     *
     * Description : Attempts to store the mashup corresponding to the input
     *               model into the object store.
     ***********************************************************************/
    @Override
    public void store(String model) throws MashupException
    {
        // Mode 1 writes "Store" into the flow's action attribute.
        store(model, 1);
    }

    /**
     * Method : store
     *
     * Description : Attempts to store the mashup corresponding to the input
     *               model into the object store and compiles its plan.
     *               Mode 0 marks the compilation action as "StoreRaw".
     *
     * @param model The feedml model
     * @param mode The mode
     *
     * @throws MashupException
     */
    @Override
    public void store(String model, int mode) throws MashupException {
        // Assigned before any storage step, so the object holds the new model even when a later
        // step throws.
        this.inputModel = model;
        String msg = null;
        // Store the inputModel into the DB
        try {
            storeInputModel(model);
            // Only mode 0 gives "StoreRaw"; every other value, for example 1 or 2, gives "Store".
            msg = (mode == 0)? "StoreRaw": "Store";
        } catch (HubException ex) {
            throw new MashupException("CDHED0104E", ex);
        }

        // Compile the plan and store it in the DB.
        try {
            // Each failure type is logged with its stack trace and mapped to its own message code;
            // a MashupException from translation passes through unchanged.
            compileAndStorePlan(model, msg);
        } catch (DamiaException ex) {
            log.error(MashupUtils.getStackTrace(ex));
            throw new MashupException("CDHED0105W", ex);
        } catch (DamiaInternalError error) {
            log.error(MashupUtils.getStackTrace(error));
            throw new MashupException("CDHED0101E", error);
        } catch (HubException hex) {
            log.error(MashupUtils.getStackTrace(hex));
            throw new MashupException("CDHED0102E", hex);
        }

        // Since compile plan has been successful, clear the cache.
        try {
            // The cached feed is dropped only after a successful compile; an invalidation failure
            // is logged rather than thrown, so the store still counts as successful.
            CacheManager cacheManager = CacheManager.getInstance();
            Cache feedCache = null;
            
            // A missing cache manager or default cache simply skips invalidation.
            if (cacheManager != null) {
            	feedCache = cacheManager.getDefaultCache();
            }
            
            if (feedCache != null) {
                feedCache.remove(this.getObjectId());
            }
        } catch (CacheException ex) {
            log.error("Error invalidating cache for entry id " +
                    this.getObjectId(), ex);
        }
    } //  End store

    /************************************************************************
     * Method : internalExec
     ***********************************************************************/
    private MashupResult internalExec(String model, boolean isPreview,
            Map<String, String> params)
    throws MashupException
    {
        // A supplied model means on-demand translation; no model means the stored plan is used.
        boolean onDemand = (model != null);
        MashupWorkUnit wrkUnit = null;
        FlowGraph graph = null;
        Map<String, String> opts = null;
        byte[] code = null;
        Throwable wrkUnitError = null;
        String result = null;

        // Preview options are copied from params, so params must be non-null here; absent keys are
        // stored as null values.
        if (isPreview) {
            opts = new HashMap<String, String>();
            opts.put("format", params.get("format"));
            opts.put("topk", params.get("topk"));
            opts.put("op",params.get("op"));
         // sequence information needs to be returned only for preview
            opts.put("seq",params.get("seq"));
        }

       // The action passed on is "Preview" or "Execute"; opts stays null for a plain exec.
       if (onDemand) {
           // For on demand exec or preview, simply parse the input model.

           String rtModel = translateModel(model, isPreview? "Preview": "Execute");
           try {
               graph = MFlow.parseMFlow(rtModel, opts, null);
               wrkUnit = graph.getRuntimeInstance();
           } catch (DamiaException de) {
               log.error(MashupUtils.getStackTrace(de));
               throw new MashupException("CDHED0200E", de);
           } catch (DamiaInternalError derr) {
               log.error(MashupUtils.getStackTrace(derr));
               throw new MashupException("CDHED0201E", derr);
           }
        } else {
            // otherwise, the model should have a serialization of the runtime plan.
            // We will force a compile if we don't have a plan.
            Resource resource = new Resource();
            // The stored plan is read from the entry's "mashup" resource; with no resource the
            // code stays null and materializeMashupWorkUnit recompiles.
            resource = entry.getResource("mashup");
            if (resource == null) {
                code = null;
            } else {
                code = resource.loadResource();
            }
            wrkUnit = materializeMashupWorkUnit(code);
        }

        // Guards both paths before any parameters are set on the work unit.
        if (wrkUnit == null) {
           throw new MashupException("CDHED0202E");
        }

        /* Set all the runtime parameters before executing the plan. */
        try {
              // Request parameters become the plan's invocation name-value pairs; the "user"
              // context is the mashup's creator, not the caller.
              wrkUnit.setInvocationNVPs(params);
              //Set the user info.
              wrkUnit.setUserContextInfo("user", creatorId);
              wrkUnit.setUserContextInfo("agent", rdata.getUserAgent());
              //set every possible users names and groups
              wrkUnit.setMashupRequestors(rdata.getMashupRequestors());
        } catch (DamiaException ex) {
             log.error(MashupUtils.getStackTrace(ex));
             throw new MashupException("CDHED0203E", ex);
        }

        // The retriever is attached after the parameters and before run, so every source fetch in
        // this execution goes through it.
        wrkUnit.setContentRetriever(retrieverImpl);

        // Preview limits the number of entries returned.
        if (isPreview) {
            String sTopk = params.get("topk");
            int topk;
            try {
                // Integer.parseInt throws NumberFormatException on null or non-numeric text, so a
                // missing or bad "topk" such as "abc" falls back to 50, while "10" gives 10.
                topk = Integer.parseInt(sTopk);
            } catch (NumberFormatException ex) {
                log.error(ex);
                topk = 50;
            }

            wrkUnit.setPreviewFeedFormat(true);
            wrkUnit.setNumberOfEntriesToReturn(topk);
        }
        // Execute the plan.
        wrkUnit.run();
        // A fatal error aborts with CDHED0204E and the output is never read.
        wrkUnitError = wrkUnit.getFatalError();
        if (wrkUnitError != null) {
            log.error(wrkUnitError);
            throw new MashupException("CDHED0204E", wrkUnitError);
        }
        // Only output 0 of the work unit is returned.
        result = wrkUnit.getXMLOutput(0);

        // Non-fatal errors are each logged as a warning but do not fail the call; plain exec
        // returns the output unchanged.
        if (wrkUnit.hasNonFatalError()) {
          List<DamiaException> de = wrkUnit.getNonFatalErrors();
          Iterator<DamiaException> e = de.iterator();
          while (e.hasNext()) {
            DamiaException ex = e.next();
            if (log.isWarnEnabled()) {
              log.warn(ex.getMsgId() + ": " + ex.getMessage());
            }
          }
          // For preview, the trailing 21 characters "</mhub-meta></result>" are cut, the error XML
          // is appended, and the same closing tags are added back, so the errors end up inside the
          // mhub-meta element.
          if (isPreview) {
            StringBuilder sb = new StringBuilder(result);
            sb.delete(sb.length() - INDEX_MHUB_META, sb.length());
            sb.append(MashupUtils.buildErrorXml(de, false));
            sb.append("</mhub-meta></result>");
            result = sb.toString();
          }
        }

        // The mime type comes from the work unit, not from the entry.
        return new MashupResult(result, wrkUnit.getMimeType());
    } //  End internalExec

    /************************************************************************
     * Method : setInputModel
     ***********************************************************************/
    private void setInputModel(String model)
    {
        this.inputModel = model;
    } //  End setInputModel

    /************************************************************************
     * Method : translateModel
     ***********************************************************************/
    public static String translateModel(String xml, String action)
    throws MashupException
    {
        // A null or empty model raises IllegalArgumentException rather than MashupException, so
        // callers catching only MashupException will not see it.
        if(xml == null || xml.equals(""))
        {
            String msg = MashupMessages.getString("CDHED0205E");
            throw new IllegalArgumentException(msg);
        }
        String rtXml = "";
        // A model that cannot be parsed into a DOM fails with CDHED0500E, naming the action.
        XMLParse xmldata = new XMLParse(true);
        boolean bSucc = xmldata.createDOM(xml, false);
        if(!bSucc)
        {
            throw new MashupException("CDHED0500E", action);
        }
        // Binds the "flow" prefix so the XPath expressions below can address the model's
        // namespace.
        xmldata.setNamespaces("flow:http://ibm.com/mashuphub;");

        // Writes the caller's action, such as "Store", "Preview" or "Model Recompilation", into
        // the flow's action attribute before transformation.
        xmldata.setValue("//flow:flow/@action", action);

        // Re-encode source parameters, keeping the unescaped value as an
        // attribute; parameters at position 0 keep their original text.
        xmldata.find("//flow:source/flow:param", true);
        try {
          // Each source param's text is URL-decoded, the decoded text is kept in an
          // "unescapedvalue" attribute, and the text is re-encoded; for example "a%20b" gives the
          // attribute "a b" and the text "a+b".
          for (int i = 0; i < xmldata.currentFind.getLength(); i++) {
            String urlstr = xmldata.getValue("text()", i);
            try {
              // A decode failure is ignored and the raw text is used as the decoded value.
              urlstr = URLDecoder.decode(urlstr, "UTF-8");
            } catch (Exception ex) {}
            Node n = xmldata.getNode(".", i);
            xmldata.createAttribute(n, "unescapedvalue", urlstr);
            if (urlstr != null) {
              urlstr = URLEncoder.encode(urlstr, "UTF-8");
            }
            // Params whose position attribute is "0" keep their original text; only the attribute
            // is added to them.
            if (!"0".equals(xmldata.getValue("@position", i)))
              xmldata.setValue("text()", urlstr, i);
          }
        } catch (Exception ex) {
          // An exception anywhere in the loop stops processing of the remaining params, but
          // translation continues with the DOM as it stands.
          log.error("Model decoding/encoding error", ex);
        }

        // The runtime flow is produced by applying the classpath stylesheet transform.xsl to the
        // adjusted DOM.
        rtXml = xmldata.translate(MashupObject.class.getResourceAsStream(
                "/com/ibm/mashuphub/plugin/mashup/transform.xsl"));

        System.err.println(rtXml);

        // A null or empty transform result fails with CDHED0501E, naming the action.
        if(rtXml == null || rtXml.equals(""))
        {
            throw new MashupException("CDHED0501E", action);
        }
        return rtXml;
    } //  End translateModel

    /************************************************************************
     * Method : materializeMashupWorkUnit
     ***********************************************************************/
    private MashupWorkUnit materializeMashupWorkUnit(byte[] code)
        throws MashupException {
        // Rebuilds the work unit from Java-serialized bytes; every listed deserialization failure
        // is logged and leads to a recompile instead of an error.
        MashupWorkUnit wrkUnit = null;
        boolean recompile = false;
        if (code != null) {
            try {
                ByteArrayInputStream bin = new ByteArrayInputStream(code);
                ObjectInputStream in = new ObjectInputStream(bin);
                // A stream holding some other class raises ClassCastException, which is treated
                // like a corrupt plan.
                wrkUnit = (MashupWorkUnit) in.readObject();
                in.close();
            } catch (InvalidClassException ex) {
                // Force a recompile if the serialized plan is not good.
                log.error(MashupUtils.getStackTrace(ex));
                recompile = true;
            } catch (ClassNotFoundException ex) {
                // Force a recompile if the serialized plan is not good.
                log.error(MashupUtils.getStackTrace(ex));
                recompile = true;
            } catch (ClassCastException ex) {
                log.error(MashupUtils.getStackTrace(ex));
                recompile = true;
            } catch (OptionalDataException ex) {
                log.error(MashupUtils.getStackTrace(ex));
                recompile = true;
            } catch (IOException ex) {
                log.error(MashupUtils.getStackTrace(ex));
                recompile = true;
            }
        } else {
            // If an instance cannot be constructed from the code, we will always
            // recompile the mashup.
            recompile = true;
        }

        // Recompiling reloads the model from the entry and rewrites the stored plan, parameters
        // and dependencies before returning the new work unit.
        if (recompile) {
            wrkUnit = recompileAndStorePlan();
        }
        return wrkUnit;
    } //  End materializeMashupWorkUnit


    /************************************************************************
     * Method : resetPlan
     ***********************************************************************/
    private void resetPlan()
    throws HubException
    {
        // Parameters are cleared before the serialized plan; both are rebuilt by
        // compileAndStorePlan afterwards.
        resetPlanParameters();
        resetSerializedPlan();
    }


    /************************************************************************
     * Method : resetPlanParameters
     ***********************************************************************/
    private void resetPlanParameters()
    throws HubException
    {
        entry.deleteAllParameters();
    } //  End resetPlanParameters


    /************************************************************************
     * Method : resetSerializedPlan
     ***********************************************************************/
    private void resetSerializedPlan()
    throws HubException
    {
        Resource resource = null;
        Map<String,Resource> resources = entry.getResources();

        // Every resource whose filename is "mashup" is deleted, the name storeSerializedPlan gives
        // the plan; null map values are skipped.
        for(Resource res: resources.values())
        {
            resource = res;
            if ( resource != null )
            {
                if("mashup".equals(resource.getFilename()))
                {
                    resource.deleteResource();
                }
            }
        }
    } //  End resetSerializedPlan

    /************************************************************************
     * Method : storePlanParameters
     *
     * Description : Stores the information about the runtime plan parameters
     *               in the DB.
     ***********************************************************************/
    private void storePlanParameters(List<VarInfo> params)
    throws HubException
    {
        Parameter parameter = null;
        int i = 1;

        // Existing parameters are cleared first, so the entry ends with exactly the plan's current
        // URL parameters.
        entry.deleteAllParameters();

        // Ids are numbered from 1 in list order, for example three variables get "1", "2" and "3";
        // every parameter is marked as prompted, a null prompt becomes empty help text, and the
        // variable's value serves as both default and current value.
        for(VarInfo varinfo: params)
        {
            parameter = new Parameter();
            parameter.setId(Integer.toString(i));
            parameter.setName(varinfo.getName());
            parameter.setPrompt("Y");
            parameter.setHelpText(varinfo.getPrompt()!=null?varinfo.getPrompt():"");
            parameter.setType(varinfo.getType());
            parameter.setDefaultValue(varinfo.getValue());
            parameter.setValue(varinfo.getValue());
            entry.addParameter(varinfo.getName(), parameter);
            i++;
        }
    } //  End storePlanParameters

    /************************************************************************
     * Method : storeSerializedPlan
     ***********************************************************************/
    private void storeSerializedPlan(String objId, byte[] rObj)
    throws HubException
    {
        // Stored under filename "mashup" with mime "application/java", which is the name
        // resetSerializedPlan deletes and internalExec reads back via getResource("mashup").
        Resource resource = new Resource();
        resource.setObjectid(objId);
        resource.setMimetype("application/java");
        resource.setFilename("mashup");
        resource.uploadResource(rObj);
        entry.addResource("mashup", resource);
    } //  End storeSerializedPlan

    /********************************************************************
     * Method : storeInputModel
     ********************************************************************/
    private void storeInputModel(String model)
    throws HubException
    {
        // The model is kept as the entry's "mashup" attribute, tagged with this plugin id; load
        // reads it back.
        entry.addAttribute("mashup", model, pluginId);
    } //  End storeInputModel

    /************************************************************************
     * Method : compileAndStorePlan
     ***********************************************************************/
    private MashupWorkUnit compileAndStorePlan(String model, String action)
    throws MashupException,DamiaException,HubException
    {
        MashupWorkUnit wrkUnit = null;
        byte[] code = null;

        // The old plan and parameters are cleared before the new model is translated and parsed.
        this.resetPlan();
        // Translation also refreshes the cached runtime model; parsing here passes no preview
        // options.
        this.runtimeModel = translateModel(model,action);
        FlowGraph graph = MFlow.parseMFlow(this.runtimeModel);
        wrkUnit = graph.getRuntimeInstance();
        // Any mime type containing "application/json", for example "application/json;
        // charset=UTF-8", is stored as plain "application/json"; others are stored as reported.
        if (wrkUnit.getMimeType().contains("application/json")){
        	entry.updateMimetype("application/json");
        }else
        {
        	entry.updateMimetype(wrkUnit.getMimeType());
        }

        // The plan's URL parameters are written to the entry before the serialized plan itself.
        List<VarInfo> params = wrkUnit.getURLParameterInfo();

        this.storePlanParameters(params);

        code = MashupUtils.getSerializedCodeFromMashupWorkUnit(wrkUnit);

        this.storeSerializedPlan(this.objectId, code);
        // Dependencies are synced last, from the input source URLs the parsed graph reports.
        ArrayList<String> depSrcURLs = graph.getInputSources();
        addFeedDependencies(depSrcURLs);
        // The freshly compiled work unit is returned so the recompile path can run it at once
        // without deserializing.
        return wrkUnit;
    } //  End compileAndStorePlan

    /************************************************************************
     * Method : recompileAndStorePlan
     ***********************************************************************/
    public MashupWorkUnit recompileAndStorePlan()
    throws MashupException
    {
        MashupWorkUnit wrkUnit = null;
        // A null model from load makes translateModel throw IllegalArgumentException, which is not
        // caught here.
        String model = load();

        try {
            wrkUnit = compileAndStorePlan(model, "Model Recompilation");
        } catch (DamiaException ex) {
            log.error(MashupUtils.getStackTrace(ex));
            throw new MashupException("CDHED0200E", ex);
        } catch (DamiaInternalError error) {
            log.error(MashupUtils.getStackTrace(error));
            throw new MashupException("CDHED0201E", error);
        } catch (HubException hex) {
            log.error(MashupUtils.getStackTrace(hex));
            throw new MashupException("CDHED0201E", hex);
        }

        return wrkUnit;
    } //  End recompileAndStorePlan

    /****************************************************************************
     * Method : addFeedDependencies
     *
     * Description : Synchronizes the entry's feed dependencies with the
     *               catalog entries behind the given source URLs.
     ****************************************************************************/
    private void addFeedDependencies(ArrayList<String> depSrcs)
    throws HubException
    {
       // Requires retrieverImpl to be an MHubContentRetriever, as the constructor creates it; it
       // maps source URLs to catalog entry ids.
       MHubContentRetriever mc = (MHubContentRetriever)this.retrieverImpl;
       List<String> oldDepFeedIdList = entry.getImmediateProviders();
       // An entry with no recorded providers is treated as having an empty list.
       if (oldDepFeedIdList == null)
       {
           oldDepFeedIdList = new ArrayList<String>();
       }
       List<String> newDepFeedIdList = new ArrayList<String>();
       // Null URLs, URLs with no catalog entry and duplicates are dropped, so two URLs resolving
       // to the same entry give one id.
       for(Iterator<String> it = depSrcs.iterator(); it.hasNext();)
       {
           String srcUrl = it.next();
           if(srcUrl != null)
           {
               String depEntryId = mc.getSourceCatalogEntryIdFromUrl(srcUrl);
               if ( depEntryId!= null && !newDepFeedIdList.contains(depEntryId))
               {
                   newDepFeedIdList.add(depEntryId);
               }
           }
       }

       // Removes dependencies no longer used and then adds new ones; with old [A, B] and new [B,
       // C], A is deleted, C is added and B is left as is.
       for ( Iterator<String> itr = oldDepFeedIdList.iterator(); itr.hasNext();)
       {
           String feedId = itr.next();
           if ( !newDepFeedIdList.contains(feedId))
           {
              entry.deleteDependencyOn(feedId);
           }
       }

       for ( Iterator<String> itr = newDepFeedIdList.iterator(); itr.hasNext();)
       {
           String feedId = itr.next();
           if ( !oldDepFeedIdList.contains(feedId))
           {
              entry.addDependencyOn( feedId);
           }
       }
       return;
    }  // end addFeedDependencies

    /************************************************************************
     * Method : setBaseUrl
     ***********************************************************************/
    public void setBaseUrl(String url) {
        // Unlike the constructor, no check for null or empty is made; the value only affects URLs
        // generated by later clones.
        baseUrl = url;
    } //  End setBaseUrl

    /************************************************************************
     * Method : getBaseUrl
     ***********************************************************************/
    public String getBaseUrl() {
        return baseUrl;
    } //  End getBaseUrl

    /**
     * Method : getSchemaVersionString
     *
     * Description : Returns the schema version string
     *
     */
    public String getSchemaVersionString() {
        String schemaVersionString = "";
        // Delegates to the product-information singleton; the default empty string is always
        // overwritten.
        ProductInfo pInfo = ProductInfo.getInstance();
        schemaVersionString = pInfo.getSchemaVersionString();
        return schemaVersionString;
    } // End getSchemaVersionString

    /**
     * Method : getFullVersionString
     *
     * Description : Returns the mashuphub product version
     *
     */
	public String getFullVersionString() {
		String fullVersionString = "";

		// Delegates to the product-information singleton, as getSchemaVersionString does.
		ProductInfo pInfo = ProductInfo.getInstance();
		fullVersionString = pInfo.getFullVersionString();
		return fullVersionString;
	} // End getFullVersionString

    /**
     * System T DataSource initialization
     *
     */
    private static void initializeAnnotatorDataSource() {
        // Registration happens only when configuration enables the annotator feature.
        boolean isSystemTEnabled = ConfigFileHelper.isSystemTEnabled();
        if (isSystemTEnabled) {
            // A fresh FlowGraph's work unit serves only as the entry point for registering the
            // data source, built with this plugin's id looked up by its name.
            FlowGraph graph = new FlowGraph();
            MashupWorkUnit wrkUnit = graph.getRuntimeInstance();
            String myPluginId = PluginHelper.getPluginId("com.ibm.mashuphub.plugin.mashup");
            wrkUnit.setAnnotatorDataSource(new MhubAnnotatorDataSource(myPluginId), isSystemTEnabled);
        }
    }

    /**
     * Method : getAnnotatorNames
     *
     * Description : Returns the available annotator names
     *
     */
    private String[] getAnnotatorNames() throws MashupException {
        // A new work unit is created just to query the names; any exception is wrapped as
        // CDHED0700E.
        FlowGraph graph = new FlowGraph();
        MashupWorkUnit wrkUnit = graph.getRuntimeInstance();
        String[] nameList = null;
        try
        {
        	 nameList = wrkUnit.getAnnotatorNames();
        }
        catch (Exception e) {
        	throw new MashupException("CDHED0700E", e);
        }
        return nameList;
    } // End getAnnotatorNames
    
    /**
     * Method : addAnnotator
     *
     * Description : Add an annotator to the system.
     *
     */
    public static void addAnnotator(byte[] rulesData, String name, String description) throws Exception {

        // Registers the rules data through a fresh work unit; its exceptions propagate unchanged.
        FlowGraph graph = new FlowGraph();
        MashupWorkUnit wrkUnit = graph.getRuntimeInstance();
        wrkUnit.addAnnotators(rulesData, name, description);
    } // End addAnnotator

    /**
     * Method : addAnnotators
     *
     * Description : Adds the first uploaded in-memory resource with data
     *               as an annotator.
     *
     */
	public static void addAnnotators(RequestData rdata) throws Exception {
        // Picks the first uploaded resource with non-null data in HashMap iteration order, which
        // is unspecified, so with several uploads the chosen one is not fixed.
        HashMap<String, byte[]> antrResources = rdata
                .getInMemoryFileResources();
        byte[] rulesData = null;
        String key = "";
        String resourceName = "";
        if (antrResources != null) {
            for(Iterator iterator = antrResources.keySet().iterator(); iterator
                    .hasNext();) {
                key = (String) iterator.next();
                rulesData = (byte[]) antrResources.get(key);
                resourceName = key;
                if (rulesData != null) {
                    break;
                }
            }
        }
        // A null map, an empty map or only null data all end with CDHED0702E.
        if (rulesData == null) {
            throw new MashupException("CDHED0702E");
        }

        // The resource's key serves as both the annotator's name and its description.
        addAnnotator(rulesData, resourceName, resourceName);
    } // End addAnnotators
	
    /**
     * Method : getDamiaFunctionsInfo
     *
     * Description : Get the Damia Functions information in the XML format
     *
     */
    public String getDamiaFunctionsInfo() throws MashupException {
        String result = "";

        // The function catalog starts from the classpath file functions.xml; the annotate function
        // is added only when the annotator feature is enabled.
        InputStream istream = MashupObject.class.getResourceAsStream("/com/ibm/mashuphub/plugin/mashup/functions.xml");
        XMLParse xmlData = new XMLParse(istream);
        if (ConfigFileHelper.isSystemTEnabled()) {
            addAnnotateFunctionInfo(xmlData);
        }

        result = xmlData.toString();
        return result;
    } // End getDamiaFunctionsInfo

    /**
     * Method : addAnnotateFunctionInfo
     *
     * Description : Add an DOM Element for the annotate function to the xmldata
     *
     */
    private void addAnnotateFunctionInfo(XMLParse xmlData) throws MashupException {
        // The new function is placed in the "Miscellaneous" grouping, before its current first
        // child.
        Node miscGrpNode = xmlData.getNode("/functions/grouping[@id=\"Miscellaneous\"]");
        Document xmlDoc = miscGrpNode.getOwnerDocument();
        Node refChild = miscGrpNode.getFirstChild();

        // The function takes two required string arguments: the input text and the annotators to
        // apply.
        Element annotateFnElm = xmlDoc.createElement("function");
        annotateFnElm.setAttribute("fixedargs", "true");
        annotateFnElm.setAttribute("id", "annotate");
        annotateFnElm.setAttribute("localname", "annotate");
        annotateFnElm.setAttribute("prefix", "");
        annotateFnElm.setAttribute("return", "string");
        annotateFnElm.setAttribute("description", "annotate_tooltip");

        Element argElm1 = xmlDoc.createElement("arg");
        argElm1.setAttribute("pos", "1");
        argElm1.setAttribute("id", "input");
        argElm1.setAttribute("type", "string");
        argElm1.setAttribute("required", "y");
        argElm1.setAttribute("description", "");

        Element argElm2 = xmlDoc.createElement("arg");
        argElm2.setAttribute("pos", "2");
        argElm2.setAttribute("id", "annotators");
        argElm2.setAttribute("type", "string");
        argElm2.setAttribute("required", "y");
        argElm2.setAttribute("description", "");
        {
            // Names are sorted so the options appear alphabetically, for example ["b", "a"] yields
            // options "a" then "b".
            String[] annotatorNames = getAnnotatorNames();
            Arrays.sort(annotatorNames);
            Element selectElm = xmlDoc.createElement("select");
            Element optionElmOrig = xmlDoc.createElement("option");
            for (String name : annotatorNames) {
                // Each option is a shallow copy of an empty template, given the name as both its
                // value and its text.
                Element optionElm = (Element) optionElmOrig.cloneNode(false);
                optionElm.setAttribute("value", name);
                optionElm.setTextContent(name);
                selectElm.appendChild(optionElm);
            }
            argElm2.appendChild(selectElm);
        }
        annotateFnElm.appendChild(argElm1);
        annotateFnElm.appendChild(argElm2);

        // An empty grouping has no first child, so the function is appended instead of inserted.
        if (refChild != null) {
            miscGrpNode.insertBefore(annotateFnElm, refChild);
        } else {
            miscGrpNode.appendChild(annotateFnElm);
        }
    } // End addAnnotateFunctionInfo

}//   End class MashupObject
