/*
 * Removes a process instance and its dependent records when a workflow form is removed. The
 * process id comes from a WorkForm target or from the "WF_ProcessId" entry of a Map target; any
 * other target, a null id or an id with no stored instance ends the call without changes. Activity
 * logs, pending tasks and work items of the instance are bulk-deleted before the instance itself.
 * The transaction is begun, committed or rolled back here only when this context created the
 * session; otherwise the work joins the caller's transaction. Errors are logged and rethrown.
 */
package ime.workflow.event;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.entity.WorkForm;
import ime.core.event.Event;
import ime.core.event.IEventHandler;
import ime.workflow.instance.entity.ProcessInstance;

import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

import org.apache.log4j.Logger;

/**
 * 工作流实例删除事件侦听器。
 *
 */
public class WorkFormRemovedHandler implements IEventHandler {
	private static Logger logger = Logger.getLogger(WorkFormRemovedHandler.class.getName());
	
	/* (non-Javadoc)
	 * @see ime.core.event.IEventHandler#handleEvent(ime.core.event.Event)
	 */
	@Override
	public void handleEvent(Event event) throws Exception {
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			EntityManager em = ctx.getEntityManager();
			Long pid = null;
			
			if (event.getTarget() instanceof WorkForm) {
				WorkForm wf = (WorkForm) event.getTarget();
				pid = wf.getWF_ProcessId();
			} else if (event.getTarget() instanceof Map) {
				Map w = (Map) event.getTarget();
				// The map value must be a Long; any other type throws ClassCastException, which
				// the outer catch logs and rethrows.
				pid = (Long) w.get("WF_ProcessId");
			} else
				return;
			// A map without a process id has nothing to clean up.
			if (pid == null)
				return;

			ProcessInstance pi = (ProcessInstance) em.find(ProcessInstance.class, pid);
			if(pi == null) 
				return;
		
			EntityTransaction tran = em.getTransaction();
			try {
				// Only the context that opened the session owns its transaction, so a nested call
				// neither begins nor commits it.
				if(ctx.isCreater())
					tran.begin();
				pi.setEnterTask(null);

				//删除该流程的所有历史记录
				Query query = em.createQuery("delete HumanActivityLog l where l.processInstance = :processInstance ");
				query.setParameter("processInstance", pi);
				query.executeUpdate();
				
				//删除该流程的所有待办事宜
				query = em.createQuery("delete PendingTask t where t.processInstance = :processInstance ");
				query.setParameter("processInstance", pi);
				query.executeUpdate();
				
				//删除该流程的工作事宜
				query = em.createQuery("delete WorkItem w where w.processInstance = :processInstance ");
				query.setParameter("processInstance", pi);
				query.executeUpdate();
			
				//删除流程实例
				em.remove(pi);
				
				if(ctx.isCreater())
					tran.commit();
			} catch (Exception e) {
				if(ctx.isCreater())
					tran.rollback();
				throw e;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}
}
