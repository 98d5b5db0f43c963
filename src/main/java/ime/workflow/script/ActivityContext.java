/*
 * Gives workflow scripts one object for the current step: the caller injects the task, submitter,
 * work item, activity, engine, workflow context and process instance through setters. The matching
 * getters return them unchanged. Next-worker calls go to the engine, variables go to the process
 * instance, and the worker and notify message take effect only when the activity is a
 * HumanActivity. setWorkflowContext also builds the work entity that getEntityCreator reads.
 */
package ime.workflow.script;

import ime.core.script.JSEntity;
import ime.core.workflow.WorkflowContext;
import ime.security.entity.Principal;
import ime.workflow.WorkflowEngine;
import ime.workflow.definition.entity.Task;
import ime.workflow.instance.Activity;
import ime.workflow.instance.HumanActivity;
import ime.workflow.instance.entity.ProcessInstance;
import ime.workflow.instance.entity.WorkItem;

import java.util.Map;

/**
 * Context of the current activity, exposed to workflow scripts.
 */
public class ActivityContext
{
	private Task task;
	private Principal submiter;
	private WorkItem workItem;
	
	private JSEntity workEntity;
	private Principal entityCreator;
	
	private Activity activity;
	
	private WorkflowEngine engine;
	
	private WorkflowContext wfContext;
	
	private ProcessInstance processInstance;
	 
	public ActivityContext(){}
	
	public Principal getNextWorker()
	{
		// Requires setEngine first; the value lives in the engine, not in this object.
		return engine.getNextWorker();
	}
	
	public void setNextWorker(Principal worker)
	{
		engine.setNextWorker(worker);
	}
	
	public Principal getSubmiter()
	{
		return submiter;
	}
	
	public Task getTask()
	{
		return task;
	}
	
	public JSEntity getWorkEntity()
	{
		return workEntity;
	}
	
	public WorkItem getWorkItem()
	{
		return workItem;
	}
	
	public Activity getActivity()
	{
		return activity;
	}
	
	/** Looks up the creator of the work entity from its FM_CreatePrinId field and caches it.
	 */
	public Principal getEntityCreator()
	{
		// Returns the cached creator when present; a failed lookup leaves it null, so the next
		// call tries again.
		if(entityCreator==null && workEntity!=null)
		{
			Map entity = workEntity.getEntity();
			if(entity==null)
				return null;
			
			Object id = entity.get("FM_CreatePrinId");
			
			if(id==null)
				return null;
			else
			{
				// A String "42" or a Long 42 both give 42L. A non-numeric string throws
				// NumberFormatException, and any other type, such as Integer, returns null.
				long idl =0;
				if(id instanceof String)
					idl = Long.valueOf((String)id);
				else if(id instanceof Long)
					idl = (Long)id;
				else
					return null;
				
				// An id of 0 or less skips the database lookup and returns null.
				if(idl>0)
				{
					Principal p = engine.getEntityManager().find(Principal.class, idl);
					if(p!=null)
						entityCreator = p;
				}
			}
		}
		return entityCreator;
	}  
	
	public Principal getProcessActivator()
	{
		if(this.processInstance!=null)
			return this.processInstance.getActivator();
		else
			return null;
	}
	
	/**
	 * Returns an empty string rather than null when no workflow context has been set.
	 */
	public String getSubmitMode(){
	    if(wfContext!=null)
	        return wfContext.getSubmit();
	    else
	        return "";
	}
	
	/**
	 * Despite its name, this returns the context's submit note.
	 */
	public String getSubmitNode(){
	    if(wfContext!=null)
	        return wfContext.getSubmitNote();
	    else
	        return "";
	}
	
	public void setNotifyMessage(String message){
	    if(activity!=null && activity instanceof HumanActivity)
	        ((HumanActivity)activity).setNotifyMessage(message);
	}
	
	public Principal getWorker() {
	    if(activity!=null && activity instanceof HumanActivity)
	        return ((HumanActivity)activity).getWorker();
	    else
	        return null;
    }
	
	public void setSubmiter(Principal submiter)
	{
		this.submiter = submiter;
	}
	
	public void setTask(Task task)
	{
		this.task = task;
	}
	
	public void setWorkflowContext(WorkflowContext wfContext){
	    this.wfContext = wfContext;
	    // wfContext must not be null; the work entity is rebuilt from the context's dynamic form
	    // and entity name on every call.
	    this.workEntity = new JSEntity(wfContext.getDynamicWorkForm(),wfContext.getEntityName());
	}
	
	public void setWorkItem(WorkItem workItem)
	{
		this.workItem = workItem;
	}
	
	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}
	
	public void setEngine(WorkflowEngine engine)
	{
		this.engine = engine;
	}
	
	public void setProcessInstance(ProcessInstance processInstance)
	{
		this.processInstance = processInstance;
	}

	public String getVariable(String key){
	    // Requires setProcessInstance first; a null instance throws NullPointerException.
	    return processInstance.getVariable(key);
	}
	
	public void setVariable(String key, String value){
	    processInstance.setVariable(key, value);
	}
}
