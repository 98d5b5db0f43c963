/*
 * Helper methods for workflow scripts that read domain settings, resolve principals and login ids,
 * load dynamic entities, and run HQL. Principal lookup uses the injected EntityManager, while the
 * three HQL methods use the Hibernate session of EntityManagerUtil's current context. Each HQL
 * method logs any failure and rethrows it, and closes that context in finally whether or not the
 * call succeeds. Lookup helpers mostly return null or an empty string instead of throwing.
 */
package ime.workflow.script;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.Environment;
import ime.core.entity.Domain;
import ime.core.script.JSEntity;
import ime.core.services.DynamicEntityService;
import ime.security.LoginSession;
import ime.security.entity.Principal;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Helper functions exposed to workflow scripts.
 */
public class JSUtil
{
	private static Logger logger = Logger.getLogger("Workflow Script");
	
	private EntityManager em;
	
	public JSUtil(EntityManager em){
		this.em = em;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public String getDomainConfigValue(String key) {
        // Any exception, including a non-String value that fails the cast, yields an empty string;
        // a key missing from the map yields null.
        try{
            Map m = Environment.instance().getDomainProperties(LoginSession.currentDomainId());
	        if(m==null)
	            return "";
	        else
	            return (String)m.get(key);
	    }catch(Exception e){
	        return "";
	    }
	}
	
	public Principal getPrincipal(Object id) {
	    if(id==null)
	        return null;
	    
	    // Same id rules as the script context: a String or Long is accepted, any other type leaves
	    // 0 and returns null, and a non-numeric String throws NumberFormatException.
	    long idl = 0 ;
	    if( id instanceof String )
	        idl = Long.valueOf((String)id);
	    else if(id instanceof Long)
	        idl =(Long)id;
	    if(idl>0){
	    	Principal p = em.find(Principal.class,idl);	
	    	return p;
	    }
	    return null;
	}
	
	public String getLoginId(Object id){
	    // Runs outside the try, so a NumberFormatException from getPrincipal reaches the caller
	    // instead of becoming null.
	    Principal principal = getPrincipal(id);
		if(principal==null)
			return null;
		try {
            Domain domain = Environment.instance().getDomain(principal.getDomain().getId());
            if(domain==null)
                return null;
            // For example, login id admin in a domain named main gives "admin@main".
            return principal.getLoginId() + "@" + domain.getName();
        } catch (Exception e) {
            return null;
        }
	}
	
	public JSEntity getEntity( long entityUID, String className) throws Exception{
		Map entity = DynamicEntityService.getEntity(entityUID,className);
		if(entity==null)
			return null;
		else
			return new JSEntity(entity,className);
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public JSEntity[] queryEntity(String hql) throws Exception {
		SessionContext ctx = null;
		try{
			ctx = EntityManagerUtil.currentContext();
			List result = ctx.getHibernateSession().createQuery(hql).list();
			// An empty result gives a zero-length array, never null.
			if(result.size()==0)
				return new JSEntity[0];
			JSEntity[] ret = new JSEntity[result.size()];
			for(int i=0;i<result.size();i++){
			    // Each row must be a Map that carries its entity type under "$type$"; any other
			    // row fails the cast, and that failure is logged and rethrown.
			    Map m = (Map)result.get(i);
				ret[i] = new JSEntity(m,(String)m.get("$type$"));
			}
			return ret;
		}catch(Exception e){
			logger.error(e.getMessage(),e);
			throw e;
		}
		finally{
			EntityManagerUtil.closeSession(ctx);
		}
	}
	
    @SuppressWarnings({ "rawtypes" })
	public Object[] queryHql(String hql) throws Exception 
    {
        SessionContext ctx = null;
        try{
            ctx= EntityManagerUtil.currentContext();
            List result = ctx.getHibernateSession().createQuery(hql).list();
            // Rows are returned exactly as Hibernate produced them, so each row is either a single
            // object or an Object[] for multi-column selects.
            return  result.toArray();
        }catch(Exception e){
            logger.error(e.getMessage(),e);
            throw e;
        }
        finally{
            EntityManagerUtil.closeSession(ctx);
        }
    }
    
    public int executeHql(String hql) throws Exception 
    {
        SessionContext ctx = null;
        try{
            ctx = EntityManagerUtil.currentContext();
            // Returns the number of rows the update or delete touched.
            return ctx.getHibernateSession().createQuery(hql).executeUpdate();
        }catch(Exception e){
            logger.error(e.getMessage(),e);
            throw e;
        }
        finally{
            EntityManagerUtil.closeSession(ctx);
        }
    }
    
    public void trace(String msg){
    	// Logged at info level under the "Workflow Script" logger name.
    	logger.info(msg);
    }
}
