/*
 * Runs a workflow step that starts a child process on an entity of its own, and later resumes the
 * parent when the child reports back. executeTask creates or reuses the child entity, records
 * parent and child ids as JSON in a PendingTask, runs the task script and starts the child at its
 * start task, returning Pending. That same PendingTask becomes the child's enter task.
 * continueParentProcess reads its JSON to reload the parent entity and signals the parent engine
 * with a context whose submit name executePendingTask matches against the outgoing transition
 * names.
 */
package ime.workflow.instance;

import apf.util.BusinessException;
import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.Environment;
import ime.core.dynamic.DynamicEntity;
import ime.core.dynamic.EntityManager;
import ime.core.entity.Domain;
import ime.core.services.DynamicEntityService;
import ime.core.workflow.WorkflowContext;
import ime.security.LoginSession;
import ime.security.entity.Principal;
import ime.workflow.WorkflowEngine;
import ime.workflow.definition.entity.ProcessDefinition;
import ime.workflow.definition.entity.StartTask;
import ime.workflow.definition.entity.SubProcessTask;
import ime.workflow.definition.entity.Task;
import ime.workflow.definition.entity.Transition;
import ime.workflow.instance.entity.PendingTask;
import ime.workflow.instance.entity.ProcessInstance;
import ime.workflow.instance.entity.WorkItem;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityTransaction;
import javax.persistence.Query;

import org.dom4j.Element;
import org.json.JSONObject;

public class SubProcessActivity extends Activity {
    public SubProcessActivity(Task task) {
		super(task);
	}
    
    /**
     * Resuming runs prepareExecute, executePendingTask and postExecute in that order; a throw in
     * any stage is logged, stored as the fail message and returns Failed. Only Successed or
     * Finished go on to postExecute, any other result is returned as is, and Finished is reported
     * as Successed after postExecute.
     */
    @Override
	public ActivityResult execute(PendingTask pendingTask) {
    	try {
			this.prepareExecute();
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
			setFailMessage("任务执行准备出错：" + e.getMessage());
			setResult(ActivityResult.Failed);

			return ActivityResult.Failed;
		}

		ActivityResult result;
		try {
			result = this.executePendingTask(task.getTaskScript(), pendingTask);
			setResult(result);
			if(result == ActivityResult.Successed || result == ActivityResult.Finished) {
			} else {
				return result;
			}
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
			setFailMessage(e.getMessage());
			setResult(ActivityResult.Failed);
			
			return ActivityResult.Failed;
		}
		
		try {
			this.postExecute();
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
			setFailMessage("执行后事件错误：" + e.getMessage());
			setResult(ActivityResult.Failed);

			return ActivityResult.Failed;
		}
		
		return ActivityResult.Successed;
    }

	/**
	 * With no context the submit name is empty and matches only a source transition with an empty
	 * name; the first source transition whose name equals it is taken.
	 */
	@Override
	protected ActivityResult executePendingTask(String taskScript, PendingTask pendingTask) throws Exception {
		String submit = "";
		WorkflowContext context = this.getWorkflowEngine().getContext();
		if(context != null)
			submit = context.getSubmit();
		
		for(Transition t : this.getTask().getSourceTransitions()) {
			if(t.getName().equals(submit)) {
				this.getTransitions().add(t);
				return ActivityResult.Successed;
			}
		}
		
		this.setFailMessage("无法根据提交方式找到工作流的流转路径。提交方式：" + submit);
		return ActivityResult.Failed;
	}
    
	/**
	 * Builds string parameters for a new child entity from the parent form's values and the field
	 * mapping under /formUI/subprocess/entity. The parent form must hold an id, written as
	 * <parent_field>_id; for example, parent_field "order" gives "order_id".
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> createSubEntity(SubProcessTask task) throws Exception {
		Element entityElement = (Element) task.getFormUIXml().selectSingleNode("/formUI/subprocess/entity");
		if (entityElement == null) throw new Exception("子作流配置错误：未指定子流程实体类型。");

		Map<String, String> parameters = new HashMap<String, String>();
		
		Map<String, Object> workItems = this.getWorkflowContext().getDynamicWorkForm();
		
		String entityName = entityElement.attributeValue("name");
		String entityRelation = entityElement.attributeValue("parent_field");
		DynamicEntity de = EntityManager.instance().getEntity(this.getWorkflowContext().getEntityName());
		// The relation is looked up on the parent entity under <child entity>_<parent_field>; when
		// found and the form holds its label field, that label goes in as <parent_field>_label.
		DynamicEntity.Relation relation = (DynamicEntity.Relation) de.getRelation().get(entityName + "_" + entityRelation);
		
		parameters.put(entityRelation + "_id", workItems.get("id").toString());
		if(relation != null && workItems.containsKey(relation.labelField))
			parameters.put(entityRelation + "_label", workItems.get(relation.labelField).toString());
		
		List<Element> fields = (List<Element>) (List) entityElement.selectNodes("field");
		for(Element f : fields) {
			String type = f.attributeValue("type");
			String name = f.attributeValue("name");
			String parent_field = f.attributeValue("parent_field");
			
			// Relation fields copy the parent's _id and _label pair, principal fields copy _id and
			// _name, and other fields copy the value itself; a missing source value leaves the
			// parameter out.
			if("relation".equals(type)) {
				Object o = workItems.get(parent_field + "_id");
				if(o != null)
					parameters.put(name + "_id", o.toString());

				o = workItems.get(parent_field + "_label");
				if(o != null)
					parameters.put(name + "_label", o.toString());
			} else if("principal".equals(type)) {
				Object o = workItems.get(parent_field + "_id");
				if(o != null)
					parameters.put(name + "_id", o.toString());

				o = workItems.get(parent_field + "_name");
				if(o != null)
					parameters.put(name + "_name", o.toString());
			} else {
				Object o = workItems.get(parent_field);
				// Dates are passed as epoch milliseconds, so a Date at 1000 ms becomes "1000".
				if(o instanceof Date) 
					parameters.put(name, Long.valueOf(((Date) o).getTime()).toString());
				else if(o != null)
					parameters.put(name, o.toString());
			}
		}
		
		return DynamicEntityService.createEntity(entityName, parameters, null);
	}
	
	private String getSubEntityName(SubProcessTask task) throws Exception {
		Element entityElement = (Element) task.getFormUIXml().selectSingleNode("/formUI/subprocess/entity");
		if (entityElement == null) throw new Exception("子作流配置错误：未指定子流程实体类型。");

		return entityElement.attributeValue("name");
	}
    
	/*
	 * 执行SubProcess任务。
	 * 按重入模式创建或复用子流程实体，将父子实体信息记录到PendingTask中，然后启动子流程。
	 */
	@Override
	protected ActivityResult executeTask(String taskScript) throws Exception {
		javax.persistence.EntityManager em = this.getWorkflowEngine().getEntityManager();
		PendingTask pendingTask = null;
		JSONObject data = null;
		long subEntityId = -1;
		
		// An earlier pending task for this instance and task means the step is being entered
		// again; its JSON supplies the child entity id used in mode 2. optLong gives 0 when the
		// key is absent, which the > 0 check below treats as no entity.
		Query q = em.createQuery("from PendingTask t where t.processInstance.id = :processId and t.task.id = :taskId");
		q.setParameter("processId", this.getWorkflowEngine().getProcessInstance().getId());
		q.setParameter("taskId", this.getTask().getId());
		@SuppressWarnings("unchecked")
		List<PendingTask> list = q.getResultList();
		if(list.size() > 0) {
			pendingTask = list.get(0);
			data = new JSONObject(pendingTask.getData());
			subEntityId = data.optLong("sub_entity_id");
		}
		
		WorkflowContext subContext = new WorkflowContext();
		Map<String, Object> subEntity = null;
		String entityName = this.getSubEntityName((SubProcessTask) this.task);
		SubProcessTask subTask = (SubProcessTask) this.getTask();
		int mode = subTask.getReenterMode();

		// Mode 1 always makes a new child entity; mode 2 reuses the recorded one and creates a new
		// one only when none is recorded or it cannot be loaded.
		if(mode == 1) {
			subEntity = this.createSubEntity(subTask);
		} else if(mode == 2) {
			if(subEntityId > 0)
				subEntity = DynamicEntityService.getEntity(subEntityId, entityName);
			if(subEntity == null)
				subEntity = this.createSubEntity(subTask);
		}
		
		// Reusing the old JSON keeps any other keys it held, while these four parent and child
		// keys are overwritten.
		if(data == null) data = new JSONObject();
		data.put("parent_entity_id", this.getWorkflowContext().getWorkFormId());
		data.put("parent_entity_name", this.getWorkflowContext().getEntityName());
		data.put("sub_entity_id", subEntity.get("id"));
		data.put("sub_entity_name", entityName);

		if(pendingTask == null) {
			pendingTask = new PendingTask();
		}
		pendingTask.setProcessInstance(this.getWorkflowEngine().getProcessInstance());
		pendingTask.setTask(this.getTask());
		pendingTask.setData(data.toString());
		// The pending task is stored and attached to this activity before the script runs and the
		// child starts, because the child instance keeps it as its enter task.
		this.getWorkflowEngine().getEntityManager().persist(pendingTask);
		this.setPendingTask(pendingTask);
		
		this.getScriptEngine().run(taskScript, this.taskScriptUid);

		subContext.setDynamicEntity(subEntity, entityName);
		this.createSubProcess(
				subTask.getSubprocess(), 
				this.getWorkflowEngine().getProcessInstance(), 
				pendingTask, 
				subTask.getStartTask(), 
				subContext);
		
		// Pending leaves this step waiting until the parent is resumed through its pending task.
		return ActivityResult.Pending;
	}
	
	@Override
	protected ActivityResult executeWorkItem(String taskScript, WorkItem workItem, String item, String script) throws Exception {
		this.setFailMessage("任务类型不匹配，无法执行人工任务。");
		return ActivityResult.Failed;
	}

	/**
	 * Records the same trace attributes as RouteActivity.logActivity: task, name, time, result,
	 * user or "system", variables, and the fail message only on failure.
	 */
	@Override
	public void logActivity() throws Exception {
		Element time = this.getWorkflowEngine().getProcessInstanceTrace().addElement("activity");
		time.addAttribute("task", new Long(this.getTask().getId()).toString());
		time.addAttribute("taskName", this.getTask().getName());
		time.addAttribute("time", dateFormat.format(new Date()));
		time.addAttribute("result", this.getResult().toString());
		
		Principal user = getWorkflowEngine().getContextUser();
		if(user != null) {
			Domain domain = Environment.instance().getDomain(user.getDomain().getId());
			StringBuilder sb = new StringBuilder();
			sb.append(user.getLoginId()).append("@").append(domain.getName());
			
			time.addAttribute("contextUser", sb.toString());
			time.addAttribute("contextUserName", user.getName());
		} else {
			time.addAttribute("contextUser", "system");
		}
		
		Element vars = time.addElement("variables");
		vars.setText(this.getVariableString());
		
		if(this.getResult() == ActivityResult.Failed) {
			Element failed = time.addElement("failed");
			failed.setText(this.getFailMessage());
		}
	}
	
	/*
	 * 创建子流程。
	 * 子流程的入口是StartTask。
	 */
	private void createSubProcess(ProcessDefinition processDefinition, ProcessInstance parentProcessInstance, PendingTask enterTask, StartTask startTask, WorkflowContext context) throws Exception {
		// Starts the child instance in the current persistence session. The transaction is begun,
		// committed or rolled back here only when session.isCreater() is true, and the session is
		// closed in the outer finally either way.
		SessionContext session = null;
		javax.persistence.EntityManager emSub = null;
		try {
			session = EntityManagerUtil.currentContext();
			emSub = session.getEntityManager();
			// Domain and activator are lazy references built from the ids of the logged-in
			// session.
			Domain domain = emSub.getReference(Domain.class, LoginSession.currentDomainId());
			Principal activator = emSub.getReference(Principal.class, LoginSession.currentPrincipalId());
			
			ProcessInstance processInst = new ProcessInstance();
			processInst.setName(processDefinition.getName());
			processInst.setActivateMode(ProcessInstance.ActivateMode.SYSTEM_ACTIVATE);
			processInst.setActivator(activator);
			processInst.setCreateTime(new Timestamp(System.currentTimeMillis()));
			processInst.setUpdateTime(new Timestamp(System.currentTimeMillis()));
			processInst.setCurrentState(ProcessInstance.State.PROCESSING);
			processInst.setDomain(domain);
			processInst.setProcessDefinition(processDefinition);
			processInst.setStartTask(startTask);
			processInst.setParentProcessInstance(parentProcessInstance);
			processInst.setEnterTask(enterTask);
			
			WorkflowEngine engine = null;
			
			EntityTransaction tx = emSub.getTransaction();
			try {
				if(session.isCreater())
					tx.begin();
				
				// For a definition marked no-instance the child instance is neither persisted nor
				// merged, and the work form is not stamped with it.
				if(!processDefinition.isNoInstance())
					emSub.persist(processInst);
				
				Principal nextWorker = null;
				if(context.getTargetPrincipalId() > 0) {
					nextWorker = emSub.getReference(Principal.class, context.getTargetPrincipalId());
				}
				
				// The work form records the child instance id and name: a static form is merged
				// through JPA, and a dynamic map through the Hibernate session under the entity
				// name.
				if(context.isDynamicWorkForm() == false && context.getWorkForm() != null && !processDefinition.isNoInstance()) {
					context.getWorkForm().setWF_ProcessId(processInst.getId());
					context.getWorkForm().setWF_ProcessName(processInst.getName());
					emSub.merge(context.getWorkForm());
				} else if(context.isDynamicWorkForm() == true && context.getDynamicWorkForm() != null && !processDefinition.isNoInstance()) {
					context.getDynamicWorkForm().put("WF_ProcessId", processInst.getId());
					context.getDynamicWorkForm().put("WF_ProcessName", processInst.getName());
					session.getHibernateSession().merge(context.getEntityName(), context.getDynamicWorkForm());
				}
				
				try {
					// The child gets a variable named after the entity that holds the work form id
					// as text; for example, entity "leave" with id 42 gives leave = "42".
					String var = new Long(context.getWorkFormId()).toString();
					processInst.setVariable(context.getEntityName(), var);
					
					engine = new WorkflowEngine(processInst, emSub);
					engine.setContextUser(activator);
					engine.setNextWorker(nextWorker);
					engine.setContext(context);
					engine.initActivityContext();
					// Signalling the start task runs the child until it stops; Finished marks it
					// FINISHED, anything else PENDING.
					ActivityResult ret = engine.signal(startTask, context.getActiveParams());
					if(ret  == ActivityResult.Finished) {
						processInst.setCurrentState(ProcessInstance.State.FINISHED);
					} else {
						processInst.setCurrentState(ProcessInstance.State.PENDING);
					}
				} catch(BusinessException e) {
					processInst.setCurrentState(ProcessInstance.State.ERROR);
					processInst.setStateInfo(e.getMessage());
					
					throw e;
				}
				
				if(!processDefinition.isNoInstance())
					emSub.merge(processInst);
				
				if(session.isCreater())
					tx.commit();
			} catch(Exception e) {
				if(session.isCreater())
					tx.rollback();
				throw e;
			} finally {
				if(engine != null)
					engine.close();
			}
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}
	
	/**
	 * Resumes a parent process once its child is done. The pending task's JSON names the parent
	 * entity, which is reloaded into a fresh context together with the submit name and form state.
	 * The parent engine is signalled with the pending task, then the parent entity and instance
	 * are merged, with transaction handling as in createSubProcess.
	 */
	public static void continueParentProcess(ProcessInstance parentProcessInstance, PendingTask pendingTask, String submit, int oper, String operName) throws Exception {
		SessionContext session = null;
		javax.persistence.EntityManager emSub = null;
		
		try {
			session = EntityManagerUtil.currentContext();
			emSub = session.getEntityManager();

			JSONObject pendingData = new JSONObject(pendingTask.getData());
			String entityName = pendingData.optString("parent_entity_name");
			
			Map<String, Object> subEntity = DynamicEntityService.getEntity(pendingData.optLong("parent_entity_id"), entityName);
			WorkflowContext context = new WorkflowContext();
			context.setSubmit(submit);
			context.setFormState(oper);
			context.setFormStateName(operName);
			context.setDynamicEntity(subEntity, entityName);

			Principal contextUser = emSub.getReference(Principal.class, LoginSession.currentPrincipalId());

			WorkflowEngine engine = null;
			
			EntityTransaction tx = emSub.getTransaction();
			try {
				if(session.isCreater())
					tx.begin();
				
				try {
					engine = new WorkflowEngine(parentProcessInstance, emSub);
					engine.setContext(context);
					engine.setContextUser(contextUser);
					engine.initActivityContext();

					// Finished marks the parent FINISHED and anything else PENDING; a business
					// error marks it ERROR and rethrows, skipping both merges.
					ActivityResult ret = engine.signal(pendingTask, false);
					if(ret  == ActivityResult.Finished) {
						parentProcessInstance.setCurrentState(ProcessInstance.State.FINISHED);
					} else {
						parentProcessInstance.setCurrentState(ProcessInstance.State.PENDING);
					}
				} catch(BusinessException e) {
					parentProcessInstance.setCurrentState(ProcessInstance.State.ERROR);
					parentProcessInstance.setStateInfo(e.getMessage());
					
					throw e;
				}
				
				session.getHibernateSession().merge(entityName, subEntity);
				emSub.merge(parentProcessInstance);
				
				if(session.isCreater())
					tx.commit();
			} catch(Exception e) {
				if(session.isCreater())
					tx.rollback();
				throw e;
			} finally {
				if(engine != null)
					engine.close();
			}
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(session);
		}
	}

}
