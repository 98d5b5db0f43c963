/*
 * Starts the workflow part on load: handleLoad registers handlers for the "domain created" and
 * "workflow form removed" events, installs a new WorkflowService in WorkflowFactory, then calls
 * registerTriger. registerTriger reads every TimeTrigerItem and MessageFilterItem from the
 * database in one session, wraps each in a TimeHandler or MessageHandler bound to that item, and
 * hands it to TrigerManager or MessageFilter. A failure is logged and stops loading the remaining
 * items, and the session is closed in every case.
 */
package ime.workflow.event;

import apf.event.IPartHandler;
import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.calendar.TimeTriger;
import ime.calendar.TrigerManager;
import ime.core.event.EventManager;
import ime.core.workflow.WorkflowFactory;
import ime.message.MessageFilter;
import ime.workflow.instance.MessageHandler;
import ime.workflow.instance.TimeHandler;
import ime.workflow.instance.entity.MessageFilterItem;
import ime.workflow.instance.entity.TimeTrigerItem;
import ime.workflow.services.WorkflowService;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.log4j.Logger;

/**
 * Part entry point: on load it registers the event handlers, installs the workflow service, then
 * reloads every persisted timed trigger and message filter.
 */
public class PartHandler implements IPartHandler {
	private static Logger logger = Logger.getLogger("ime.workflow");
	/* (non-Javadoc)
	 * @see apf.event.IPartHandler#handleLoad(java.util.Map)
	 */
	@Override
	public void handleLoad(Map<String, String> properties) {
		//工作流定义模型监听
		DomainCreatedHandler domainCreatedHandler = new DomainCreatedHandler();
		EventManager.instance().addEventHandler("domain created", domainCreatedHandler);
		
		//工作流实例下流程实例监听
		WorkFormRemovedHandler formRemovedHandler = new WorkFormRemovedHandler();
		EventManager.instance().addEventHandler("workflow form removed", formRemovedHandler);

		//注入工作流服务
		WorkflowFactory.instance().setWorkflowService(new WorkflowService());
		
		//注册时间配置项守护。
		registerTriger();
	}

	/* (non-Javadoc)
	 * @see apf.event.IPartHandler#handleUnload()
	 */
	@Override
	public void handleUnload() {
	}

	/**
	 * 缺省实现。检索数据库中所有时间配置项和消息过滤项，加载至系统。
	 */
	@SuppressWarnings("unchecked")
	private void registerTriger() {
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			EntityManager em = ctx.getEntityManager();
			// Time triggers are registered before message filters, so an error among the triggers
			// leaves every filter unregistered, while items added before the error stay
			// registered.
			Query query = em.createQuery("from TimeTrigerItem");
			List<TimeTrigerItem> trigerItems = query.getResultList();
			
			for(TimeTrigerItem item : trigerItems) {
				//创建时间处理器。
				TimeHandler th = new TimeHandler();
				th.setTrigerItem(item);
				
				//增加到触发器管理器。
				TimeTriger triger = item.getTimeTriger();
				// Each stored trigger gets its own handler, which carries the item it was loaded
				// from.
				triger.setHandler(th);
				TrigerManager.instance().addTriger(triger);
			}

			//注册消息过滤项。
			List<MessageFilterItem> filterItems = em.createQuery("from MessageFilterItem").getResultList();
			for(MessageFilterItem item : filterItems) {
				MessageHandler mh = new MessageHandler();
				mh.setFilterItem(item);
				// A filter is keyed by message type, receiver and head pattern, all read from the
				// stored item.
				MessageFilter.instance().addTriger(item.getMessageType(), item.getReceiver(), item.getHeadPattern(), mh);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return;
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}

}
