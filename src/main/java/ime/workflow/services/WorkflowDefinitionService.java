/*
 * Stores workflow process definitions through JPA: it lists and soft-deletes definitions, saves
 * their states, nodes, transitions and designer diagram, and converts a definition to and from an
 * XML document. Import parses a file into a dom4j document and matches the definition, its nodes
 * and its transitions by uid against stored rows. It saves each piece through the public save
 * methods, then marks leftover nodes removed and deletes leftover transitions. Export walks the
 * entities back into the same element layout and writes the result under the domain's document
 * storage. Most public methods open a session context, check a permission against the definition's
 * domain, begin and commit only when that context reports isCreater(), and close the context in
 * finally. Two static synchronized maps cache Task lookups by id and by "definitionName.taskName"
 * or task uid; the lookups fill them, and the node save and remove methods replace or drop entries
 * that are already present.
 */
package ime.workflow.services;

import apf.util.BusinessException;
import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.Environment;
import ime.core.License;
import ime.core.entity.Domain;
import ime.core.entity.Group;
import ime.core.services.GroupService;
import ime.document.DocumentStorage;
import ime.security.LoginSession;
import ime.security.Service;
import ime.security.entity.Role;
import ime.security.services.RoleService;
import ime.workflow.definition.entity.ANDJoin;
import ime.workflow.definition.entity.ANDSplit;
import ime.workflow.definition.entity.AutoTask;
import ime.workflow.definition.entity.EndTask;
import ime.workflow.definition.entity.HumanStartTask;
import ime.workflow.definition.entity.HumanTask;
import ime.workflow.definition.entity.MessageReceiveTask;
import ime.workflow.definition.entity.MessageSendTask;
import ime.workflow.definition.entity.MessageStartTask;
import ime.workflow.definition.entity.Node;
import ime.workflow.definition.entity.ORJoin;
import ime.workflow.definition.entity.ORSplit;
import ime.workflow.definition.entity.ProcessDefinition;
import ime.workflow.definition.entity.ProcessDiagram;
import ime.workflow.definition.entity.ProcessState;
import ime.workflow.definition.entity.StartTask;
import ime.workflow.definition.entity.SubProcessTask;
import ime.workflow.definition.entity.Task;
import ime.workflow.definition.entity.TimeStartTask;
import ime.workflow.definition.entity.TimeTask;
import ime.workflow.definition.entity.Transition;
import ime.workflow.instance.HumanActivity;
import ime.workflow.instance.entity.MessageFilterItem;
import ime.workflow.instance.entity.TimeTrigerItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.hibernate.PropertyValueException;

/**
 * Holds no instance fields, so every instance behaves the same; the only shared state is the two
 * static caches below, which are common to all instances in the JVM.
 */
public class WorkflowDefinitionService {
    private static Logger logger = Logger.getLogger(WorkflowDefinitionService.class.getName());
    /**
     * Task cache keyed by node id, filled by getTaskWithId. The node save methods replace an entry
     * only when its id is already present, and removeNode drops it. synchronizedMap makes each
     * single call atomic, but the containsKey-then-get or containsKey-then-put pairs used
     * throughout are two separate calls.
     */
    private static Map<Long, Task> idTaskCache = Collections.synchronizedMap(new HashMap<Long, Task>());
    /**
     * One map holding two kinds of keys: "definitionName.taskName", written by getTaskWithName
     * (definition Leave with task Approve gives "Leave.Approve"), and the bare task uid, written
     * by getTaskWithUID. The save and remove methods check both keys for the node they touch.
     */
    private static Map<String, Task> nameTaskCache = Collections.synchronizedMap(new HashMap<String, Task>());

    public WorkflowDefinitionService() {
    }

    /**
     * Returns the definitions in the logged-in user's domain whose definitionState is 0.
     * removeDefinition sets the state to 1, so soft-deleted definitions drop out of this list. The
     * domain is bound as a getReference proxy, which is enough for an equality parameter without
     * loading the row.
     */
    public List<ProcessDefinition> getDefinitions() throws Exception {
        SessionContext ctx = null;

        try {
            ctx = EntityManagerUtil.currentContext();
            EntityManager em = ctx.getEntityManager();
            Domain curDomain = em.getReference(Domain.class,
                    LoginSession.currentDomainId());
            Query query = em.createQuery(
                    "from ProcessDefinition d where d.definitionState = :state and d.domain = :domain");
            query.setParameter("domain", curDomain);
            query.setParameter("state", 0);

            return query.getResultList();
        } catch (Exception ex) {
            // The exception is logged and rethrown unchanged, so callers see its original type;
            // the finally block closes the context on success and on failure alike.
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    /**
     * Lists the active definitions of one group in the current domain. Only definitions assigned
     * directly to that group id are matched; the query does not reach definitions in subgroups.
     */
    public List<ProcessDefinition> getGroupDefinitions(long groupId) throws Exception {
        SessionContext ctx = null;

        try {
            ctx = EntityManagerUtil.currentContext();
            EntityManager em = ctx.getEntityManager();
            Domain curDomain = em.getReference(Domain.class,
                    LoginSession.currentDomainId());
            Query query;

            // For group id 18 the query also returns definitions that have no group. Group 18 is
            // also the default start group in getPathGroup and a stop point in getGroupPath, so
            // definitions filed at that level and ungrouped ones are listed together.
            if (groupId == 18L) {
                query = em.createQuery(
                        "from ProcessDefinition d where d.definitionState = :state and (d.group.id = :groupId or d.group is null) and d.domain = :domain");
            } else {
                query = em.createQuery(
                        "from ProcessDefinition d where d.definitionState = :state and d.group.id = :groupId and d.domain = :domain");
            }

            query.setParameter("domain", curDomain);
            query.setParameter("groupId", groupId);
            query.setParameter("state", 0);
            return query.getResultList();
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    /**
     * Counts active definitions in all domains, because the query has no domain filter.
     * saveDefinition compares this count with the license limit before it persists a new
     * definition.
     */
    private long getDefinitionCount(EntityManager em) throws Exception {
        Query query = em.createQuery(
                "select count(*) from ProcessDefinition d where d.definitionState = :state");
        query.setParameter("state", 0);

        return (Long) query.getSingleResult();
    }

    /**
     * Reads an XML definition file and imports it. The transaction is begun here only when this
     * context reports isCreater(); a failure from importDefinition then rolls it back under the
     * same condition and is rethrown. On success it returns the id of the saved definition.
     */
    public long importDefinitionFile(String fileName) throws Exception {
        SessionContext ctx = null;
        long id = 0;

        try {
            ctx = EntityManagerUtil.currentContext();

            EntityManager em = ctx.getEntityManager();

            String encode = "UTF-8";
            SAXReader xmlReader = new SAXReader();
            //禁止加载外部实体
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // The stream is decoded by an InputStreamReader with an explicit UTF-8 charset, so the
            // parser receives characters that are already decoded and any encoding named in the
            // file's XML declaration does not change how the bytes are read.
            Document xmlDoc = xmlReader.read(new InputStreamReader(
                    new FileInputStream(fileName), encode));

            EntityTransaction tran = em.getTransaction();

            try {
                // When isCreater() is false, no begin, commit or rollback is issued here, and the
                // work runs in whatever transaction state the context already has.
                if (ctx.isCreater()) {
                    tran.begin();
                }

                // A null group makes getPathGroup start from group 18 when it resolves the file's
                // path attribute.
                id = importDefinition(null, xmlDoc, em);

                if (ctx.isCreater()) {
                    tran.commit();
                }
            } catch (Exception ex) {
                if (ctx.isCreater()) {
                    tran.rollback();
                }

                throw ex;
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }

        return id;
    }

    /**
     * Imports one parsed definition document and returns the saved definition id. If the
     * definition element carries a uid that matches a stored definition, that row is updated and
     * its nodes and transitions are reused by uid; otherwise new rows are created. The steps run
     * in a fixed order. The definition is saved first to get its id. Swimlane roles are created
     * before nodes so role ids can be patched. Nodes are saved before transitions so file ids map
     * to database ids. The diagram is saved last because its ids are rewritten from those maps.
     * The caller's em serves lookups and the final cleanup, while each save call opens its own
     * context.
     */
    public long importDefinition(Group group, Document xmlDoc, EntityManager em)
            throws Exception {
        try {
            // departmentRoot is the group named "%DepartmentRoot%" under the current domain's main
            // group; roles created for swimlanes below are attached to it.
            Domain domain = Environment.instance().getDomain(LoginSession.currentDomainId());
            Group departmentRoot = Environment.instance().getGroup(domain.getMainGroup().getId())
                    .findFromName("%DepartmentRoot%");
            ProcessDefinition def = null;

            //存放xml文件节点ID到数据库ID对应关系
            Map<String, Long> nodesMap = new HashMap<String, Long>();
            // Maps each transition's id attribute in the file to the saved transition's database
            // id; the diagram's connection elements are rewritten through it.
            Map<String, Long> transitionsMap = new HashMap<String, Long>();
            // Stored nodes and transitions of the matched definition, keyed by uid. Each entry
            // reused during the import is removed from its map, so whatever remains at the end had
            // no counterpart in the file and is retired in the cleanup step.
            Map<String, Node> oldNodesMap = new HashMap<String, Node>();
            Map<String, Transition> oldTransitionsMap = new HashMap<String, Transition>();

            // Only the first /workflow/definition element is read. A document without one is
            // rejected before anything is written.
            Element rootEle = (Element) xmlDoc.selectSingleNode("/workflow/definition");

            if (rootEle == null) {
                throw new BusinessException("Workflow.FileFormatError", "定义文件格式错误，无法找到流程定义元素。");
            }

            String uid = rootEle.attributeValue("uid");
            String path = rootEle.attributeValue("path");

            // A definition element without a uid always produces a new definition. The lookup is
            // not limited to the current domain or to active definitions, so it can match a row
            // that removeDefinition soft-deleted; the setDefinitionState(0) call below makes that
            // row active again.
            if (uid != null) {
                def = findProcessDefinitionWithUID(uid, em);

                if (def != null) {
                    oldNodesMap = getNodeUidMap(def, em);
                    oldTransitionsMap = getTransitionUidMap(def, em);
                }
            }

            if (def == null) {
                def = new ProcessDefinition();
            }

            // Resolves the path attribute to a group and creates any missing path segments;
            // getPathGroup shows a worked path.
            Group parentGroup = getPathGroup(group, path);

            // Name and uid are always overwritten from the file, so a missing name attribute sets
            // the name to null.
            def.setName(rootEle.attributeValue("name"));
            def.setUid(rootEle.attributeValue("uid"));
            // The group is stored as a managed reference obtained through em by id, not as the
            // Group object returned by getPathGroup.
            def.setGroup((Group) em.getReference(Group.class,
                            parentGroup.getId()));
            // State 0 is the value every list and lookup query in this class filters on, so an
            // imported definition is always active.
            def.setDefinitionState(0);

            // Only the exact lowercase string "true" sets noInstance. A missing attribute, or
            // "TRUE", leaves it false.
            if ("true".equals(rootEle.attributeValue("noInstance"))) {
                def.setNoInstance(true);
            } else {
                def.setNoInstance(false);
            }

            // When the note, variables or workForm child is absent, the field keeps the value
            // already on def, so a re-import over a stored definition keeps its old text for
            // elements the file omits.
            Element noteEle = (Element) rootEle.selectSingleNode("note");

            if (noteEle != null) {
                def.setNote(noteEle.getText());
            }

            Element variablesEle = (Element) rootEle.selectSingleNode("variables");

            if (variablesEle != null) {
                def.setVariables(variablesEle.getText());
            }

            Element workFormEle = (Element) rootEle.selectSingleNode("workForm");

            if (workFormEle != null) {
                def.setWorkForm(workFormEle.getText());
            }

            // saveDefinition checks permissions and chooses between create and update by id. The
            // returned id is written back onto def because every later save call in this method
            // identifies the definition by def.getId().
            long defId = saveDefinition(def);
            def.setId(defId);

            // The diagram element is read now for its swimlanes, but it is saved only after the
            // nodes and transitions exist.
            Element diagramEle = (Element) xmlDoc.selectSingleNode("/workflow/diagram");

            // Maps a swimlane's roleUid to the id of the role created for it, as a string; it is
            // used to patch the id attribute of the role elements inside nodes.
            Map<String, String> roleMap = new HashMap<String, String>();

            if (diagramEle != null) {
                //检查泳道角色是否存在于当前系统中，不存在则创建
                List diagSwims = diagramEle.selectNodes(
                        "swimlanes/swimlane");
                RoleService roleService = null;

                // RoleService is built only when there is at least one swimlane, and the null
                // check inside the loop relies on that.
                if (!diagSwims.isEmpty()) {
                    roleService = new RoleService();
                }

                for (Iterator it = diagSwims.iterator(); it.hasNext();) {
                    Element swimEle = (Element) it.next();

                    // Only swimlanes whose type attribute is "role", in any letter case, are
                    // considered; others are left untouched.
                    if ("role".equalsIgnoreCase(swimEle.attributeValue(
                                "type"))) {
                        String roleUid = swimEle.attributeValue("roleUid");

                        // A swimlane with an empty roleUid is skipped and no role is created for
                        // it.
                        if ((roleService != null) && !"".equals(roleUid)) {
                            // The role is looked up first by uid and, failing that, by the numeric
                            // id attribute from the file. A found role is kept only when its name
                            // equals the swimlane's name; otherwise a new role is created. A
                            // non-numeric id attribute throws NumberFormatException here, outside
                            // the inner try, and aborts the import.
                            Role role = RoleService.findRoleFromUid(roleUid, em);

                            if (role == null) {
                                role = (Role) em.find(Role.class,
                                        Long.valueOf(swimEle.attributeValue("id")));
                            }

                            //判断数据库本地是否已存在当前角色
                            if ((role != null) &&
                                    role.getName().equals(swimEle.attributeValue("name"))) {
                                continue;
                            }

                            //保存到当前系统
                            try {
                                Role newRole = new Role();
                                newRole.setName(swimEle.attributeValue("name"));
                                newRole.setUid(roleUid);
                                // The new role is placed under departmentRoot. Its generated id
                                // replaces the swimlane's id attribute, so the diagram saved later
                                // points at the local role, and roleMap records it for the node
                                // role elements. Any failure in this block skips that one role and
                                // the loop continues.
                                roleService.createRole(newRole,
                                        departmentRoot.getId());
                                swimEle.attribute("id")
                                       .setValue(String.valueOf(newRole.getId()));
                                roleMap.put(roleUid, String.valueOf(newRole.getId()));
                            } catch (Exception ex) {
                                //忽略创建失败的角色
                            }
                        }
                    }
                }
            }

            // Each /workflow/node element becomes one saved Node. Role ids are patched first
            // because xmlToNode falls back to looking up a role by that id when the uid lookup
            // finds nothing.
            List nodesNode = xmlDoc.selectNodes("/workflow/node");

            for (Iterator nodeIT = nodesNode.iterator(); nodeIT.hasNext();) {
                Element node = (Element) nodeIT.next();
                List roleElements = node.selectNodes("role");

                for (Iterator it = roleElements.iterator(); it.hasNext();) {
                    Element roleEle = (Element) it.next();

                    // Only roles created during this import are patched; role elements that name a
                    // role already present locally keep the id written in the file.
                    if (roleMap.containsKey(roleEle.attributeValue("uid"))) {
                        roleEle.addAttribute("id",
                               roleMap.get(roleEle.attributeValue(
                                        "uid")));
                    }
                }

                // xmlToNode builds a new detached entity with id 0 from the element. It throws for
                // an unknown task_type, which aborts the whole import.
                Node condNode = xmlToNode(node, em);

                String uidTemp = node.attributeValue("uid");

                // A stored node with the same uid is reused only when it has exactly the same
                // class: the file's values are copied onto it with beanCopy and it takes the place
                // of the new entity. A node whose type changed in the file keeps id 0 and is saved
                // as a new row, while the old row stays in oldNodesMap and is retired at the end.
                if ((uidTemp != null) && (uidTemp.length() > 0)) {
                    if (oldNodesMap.containsKey(uidTemp)) {
                        Node oldNode = oldNodesMap.get(uidTemp);

                        if ((oldNode != null) &&
                                (oldNode.getClass().equals(condNode.getClass()))) {
                            EntityManagerUtil.beanCopy(condNode, oldNode);
                            condNode = oldNode;
                            oldNodesMap.remove(uidTemp); //去除此项引用
                        }
                    }
                }

                // The first matching instanceof wins, so if one node class extends another, the
                // subclass's branch must stay above the superclass's. Each save method returns the
                // managed entity, whose id is recorded below.
                if (condNode instanceof AutoTask) {
                    condNode = saveAutoTask(def.getId(), (AutoTask) condNode);
                } else if (condNode instanceof EndTask) {
                    condNode = saveEndTask(def.getId(), (EndTask) condNode);
                } else if (condNode instanceof HumanStartTask) {
                    condNode = saveHumanStartTask(def.getId(),
                            (HumanStartTask) condNode);
                } else if (condNode instanceof HumanTask) {
                    condNode = saveHumanTask(def.getId(), (HumanTask) condNode);
                } else if (condNode instanceof MessageReceiveTask) {
                    condNode = saveMessageReceiveTask(def.getId(),
                            (MessageReceiveTask) condNode);
                } else if (condNode instanceof MessageSendTask) {
                    condNode = saveMessageSendTask(def.getId(),
                            (MessageSendTask) condNode);
                } else if (condNode instanceof MessageStartTask) {
                    condNode = saveMessageStartTask(def.getId(),
                            (MessageStartTask) condNode);
                } else if (condNode instanceof TimeStartTask) {
                    condNode = saveTimeStartTask(def.getId(),
                            (TimeStartTask) condNode);
                } else if (condNode instanceof TimeTask) {
                    condNode = saveTimeTask(def.getId(), (TimeTask) condNode);
                } else if (condNode instanceof ANDJoin) {
                    condNode = saveANDJoin(def.getId(), (ANDJoin) condNode);
                } else if (condNode instanceof ANDSplit) {
                    condNode = saveANDSplit(def.getId(), (ANDSplit) condNode);
                } else if (condNode instanceof ORJoin) {
                    condNode = saveORJoin(def.getId(), (ORJoin) condNode);
                } else if (condNode instanceof ORSplit) {
                    condNode = saveORSplit(def.getId(), (ORSplit) condNode);
                } else if (condNode instanceof SubProcessTask) {
                    condNode = saveSubProcessTask(def.getId(),
                            (SubProcessTask) condNode);
                } else if (condNode instanceof StartTask) {
                    condNode = saveStartTask(def.getId(), (StartTask) condNode);
                }

                // Keyed by the node's id attribute in the file. For an exported file this is the
                // source database id, and transitions and diagram elements refer to nodes by the
                // same value.
                nodesMap.put(node.attributeValue("id"), condNode.getId());
            }

            //保存模型关联
            List transNode = xmlDoc.selectNodes("/workflow/transition");

            // Transitions are matched by uid in the same way as nodes, and their sourceNode and
            // targetNode attributes are translated through nodesMap, so each must name a node
            // element in the same file.
            for (Iterator fit = transNode.iterator(); fit.hasNext();) {
                Element node = (Element) fit.next();
                String uidTemp = node.attributeValue("uid");
                Transition trans = null;

                // A matched transition is removed from oldTransitionsMap so that the cleanup step
                // does not delete it.
                if (uidTemp != null) {
                    if (oldTransitionsMap.containsKey(uidTemp)) {
                        trans = oldTransitionsMap.get(uidTemp);
                        oldTransitionsMap.remove(uidTemp);
                    }
                }

                if (trans == null) {
                    trans = new Transition();
                }

                trans.setName(node.attributeValue("name"));
                // The uid is written even when it is null; a transition without a uid is therefore
                // always created new and is never matched on a later import.
                trans.setUid(uidTemp);

                // When the file names a node id that has no entry in nodesMap, get returns null
                // and unboxing it into long throws NullPointerException.
                long sourceId = nodesMap.get(node.attributeValue("sourceNode"));
                long targetId = nodesMap.get(node.attributeValue("targetNode"));
                // saveTransition resolves both node ids to references and persists or merges the
                // transition; the instance it returns carries the id recorded below.
                trans = saveTransition(def.getId(), trans, sourceId, targetId);
                transitionsMap.put(node.attributeValue("id"), trans.getId());
            }

            //最后保存设计器模型
            if (diagramEle != null) {
                // Rewrites each diagram node's id from the file value to the database id through
                // nodesMap, and each connection's id through transitionsMap, so the stored diagram
                // XML refers to local rows. For example, a node with id 41 in the file that was
                // saved as row 7 appears as id 7 in the stored diagram. An id with no entry in the
                // map throws NullPointerException on toString.
                List diaris = diagramEle.selectNodes("node");

                for (Iterator it = diaris.iterator(); it.hasNext();) {
                    Element ele = (Element) it.next();
                    ele.attribute("id")
                       .setValue(nodesMap.get(ele.attributeValue("id")).toString());
                }

                diaris = diagramEle.selectNodes("connection");

                for (Iterator it = diaris.iterator(); it.hasNext();) {
                    Element ele = (Element) it.next();
                    ele.attribute("id")
                       .setValue(transitionsMap.get(ele.attributeValue("id")).toString());
                }

                // asXML serializes the modified element, including the swimlanes whose role ids
                // were patched earlier.
                saveDiagram(def.getId(), diagramEle.asXML());
            }

            //删除旧多余的对象
            SessionContext ctx = EntityManagerUtil.currentContext();
            EntityTransaction tran = em.getTransaction();

            try {
                if (ctx.isCreater()) {
                    tran.begin();
                }

                // Only nodes that no file element matched by uid and class are left in this map.
                for (Iterator it = oldNodesMap.entrySet().iterator();
                        it.hasNext();) {
                    Map.Entry ent = (Map.Entry) it.next();
                    Node oldNode = (Node) ent.getValue();

                    // Clearing both transition collections detaches the retired node from the
                    // graph before it is marked state 1, a state that the export and the state-0
                    // task queries skip.
                    oldNode.getSourceTransitions().clear();
                    oldNode.getTargetTransitions().clear();
                    oldNode.setState(1);
                    em.merge(oldNode);
                }

                for (Iterator it = oldTransitionsMap.entrySet().iterator();
                        it.hasNext();) {
                    Map.Entry ent = (Map.Entry) it.next();

                    Transition oldTran = (Transition) ent.getValue();
                    // Transitions have no state flag here, so unmatched ones are removed from the
                    // database.
                    em.remove(oldTran);
                }

                if (ctx.isCreater()) {
                    tran.commit();
                }
            } catch (Exception ex) {
                if (ctx.isCreater()) {
                    tran.rollback();
                }

                throw ex;
            }

            return def.getId();
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        }
    }

    /**
     * Writes the definition with the given id to an XML file and returns its web path.
     * getReference does not check that the row exists, so an unknown id surfaces as an exception
     * when exportDefinitionFile first reads the definition.
     */
    public String exportDefinitionWithId(long defId) throws Exception {
        SessionContext ctx = null;

        try {
            ctx = EntityManagerUtil.currentContext();
            EntityManager em = ctx.getEntityManager();

            ProcessDefinition def = (ProcessDefinition) em.getReference(ProcessDefinition.class,
                    defId);

            return exportDefinitionFile(def);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    /**
     * Exports by name among the active definitions of the current domain. When several share the
     * name, the first row returned is exported; when none is found, Workflow.NotFound is raised.
     */
    public String exportDefinitionWithName(String name) throws Exception {
        SessionContext ctx = null;

        try {
            ctx = EntityManagerUtil.currentContext();
            EntityManager em = ctx.getEntityManager();

            Query qry = em.createQuery(
                    "from ProcessDefinition d where d.name = :name and d.definitionState = :state and d.domain.id = :domainId");
            qry.setParameter("state", 0);
            qry.setParameter("name", name);
            qry.setParameter("domainId", LoginSession.currentDomainId());

            List resultList = qry.getResultList();

            if (resultList.size() == 0) {
                throw new BusinessException("Workflow.NotFound", "无法找到指定的工作流定义：" + name);
            }

            ProcessDefinition def = (ProcessDefinition) resultList.get(0);

            return exportDefinitionFile(def);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    //导出流程定义到文件
    private String exportDefinitionFile(ProcessDefinition def) throws Exception {
        // Builds the XML first, then writes it to the domain storage's wfdef folder as the
        // definition's uid followed by .xml, and returns the web path built from the same storage
        // name, folder and uid.
        Document doc = exportDefinition(def);

        String filePath = DocumentStorage.getAbsolutePath(def.getDomain()
                                                             .getStorageName(),
                "wfdef");
        // The folder is created with mkdirs when it does not exist yet.
        File file = new File(filePath + "/");

        if (!file.exists()) {
            file.mkdirs();
        }

        filePath += ("/" + def.getUid() + ".xml");

        // The uid comes from the stored definition and becomes part of the file name, so the
        // resolved path must stay inside the folder. For example, a uid of ../../x resolves
        // outside the folder and is rejected with Workflow.FileFormatError.
        if (!isInsideFolder(file, new File(filePath))) {
            throw new BusinessException("Workflow.FileFormatError",
                "流程定义UID无效：" + def.getUid());
        }

        // Written pretty-printed in UTF-8; closing the XMLWriter also closes the underlying writer
        // and file stream.
        OutputFormat format = OutputFormat.createPrettyPrint();
        OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(
                    filePath), "UTF-8");
        XMLWriter xmlWriter = new XMLWriter(writer, format);
        xmlWriter.write(doc);
        xmlWriter.close();

        // The returned value is a web path, not the file system path.
        String webUrl = DocumentStorage.getWebPath(def.getDomain()
                                                      .getStorageName(),
                "wfdef");
        webUrl += ("/" + def.getUid() + ".xml");

        return webUrl;
    }

    //判断文件是否位于指定目录之内
    private static boolean isInsideFolder(File folder, File file)
        throws IOException {
        // Canonical paths resolve .. segments and symbolic links before the comparison. Example:
        // folder /data/wfdef and file /data/wfdef/../x.xml give base /data/wfdef/ and target
        // /data/x.xml, so the result is false.
        String base = folder.getCanonicalPath();
        String target = file.getCanonicalPath();

        // Appending the separator stops a sibling folder with a longer name, such as
        // /data/wfdef2/a.xml, from counting as inside /data/wfdef.
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }

        return target.startsWith(base);
    }

    //获取流程定义的组织部门路径名称
    private String getGroupPath(ProcessDefinition def) throws Exception {
        // Builds the slash-separated path that getPathGroup accepts. It walks from the
        // definition's group up through its parents until it reaches group 18, a group named
        // WorkflowRoot, or the top, and neither stopping group appears in the result. Example:
        // group East under Sales under group 18 gives /Sales/East, and a definition whose group is
        // 18 itself gives an empty path.
        Group group = def.getGroup();
        StringBuilder strTemp = new StringBuilder();

        if (group == null) {
            return "";
        }

        // The group is re-read from Environment by id, so the walk follows that object's getParent
        // chain rather than the entity attached to the definition.
        group = Environment.instance().getGroup(group.getId());

        while ((group != null) && (group.getId() != 18L) &&
                !"WorkflowRoot".equals(group.getName())) {
            strTemp.insert(0, group.getName());
            strTemp.insert(0, "/");
            group = group.getParent();
        }

        return strTemp.toString();
    }

    //按照导入的路径把定义数据添加到配置的部门树，如果路径不存在，则自动生成组织结构路径
    private Group getPathGroup(Group group, String path) throws Exception {
        // Resolves each non-empty segment of path as a child name under the previous group. It
        // starts from the given group, or from group 18 when none is given, and creates any
        // missing child with GroupService. Example: /Sales/East splits into "", "Sales" and
        // "East"; the empty segment is skipped, Sales is found or created under the start group,
        // then East under Sales, and East is returned. A null, blank or all-slash path returns the
        // start group. Segments are tested for blankness after trimming but are looked up and
        // named untrimmed.
        if (group == null) {
            group = Environment.instance().getGroup(18L);
        }

        Group retGroup = group;

        if ((path == null) || (path.trim().length() == 0)) {
            return retGroup;
        }

        GroupService groupService = new GroupService();
        StringBuilder strTemp = new StringBuilder();

        String[] pathArray = path.split("/");

        for (int i = 0; i < pathArray.length; i++) {
            if (pathArray[i].trim().length() != 0) {
                retGroup = group.findFromName(pathArray[i]);

                if (retGroup == null) {
                    Group newGroup = new Group();
                    strTemp.setLength(0);
                    // The segment text is escaped into the label attribute. The created group's
                    // private value is a one-element XML fragment marking it as a branch.
                    strTemp.append(
                        "<WorkflowGroup label=\"");
                    strTemp.append(HumanActivity.escapeXml(pathArray[i]));
                    strTemp.append("\" isBranch=\"true\" />");
                    newGroup.setName(pathArray[i]);
                    newGroup.setPrivateValue(strTemp.toString());
                    newGroup.setMemberType(0);
                    // createGroup returns the created group, which becomes the parent for the next
                    // segment.
                    retGroup = groupService.createGroup(group.getId(), newGroup);
                }

                group = retGroup;
            }
        }

        return retGroup;
    }

    //导出流程定义为XML文档
    public Document exportDefinition(ProcessDefinition def)
        throws Exception {
        // TimeStartTask dates written by nodeToXml use this same pattern and are parsed back with
        // it in xmlToNode.
        SimpleDateFormat formatDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // Builds the export document under a workflow root element. It holds a definition element
        // with its attributes, its variables, note, workForm and states, then one node element per
        // node not in state 1, one transition element per transition, and the stored diagram root.
        // Node and transition ids are database ids, which importDefinition uses only as keys to
        // connect transitions and diagram elements to their nodes.
        Document doc = DocumentHelper.createDocument();
        Element rootEle = doc.addElement("workflow");
        Element rootDefEle = rootEle.addElement("definition")
                                    .addAttribute("uid", def.getUid())
                                    .addAttribute("path", getGroupPath(def));

        // id, domain, createTime and updateTime are informational: importDefinition reads only
        // uid, path, name and noInstance from this element.
        rootDefEle.addAttribute("id", new Long(def.getId()).toString())
                  .addAttribute("name", def.getName())
                  .addAttribute("uid", def.getUid())
                  .addAttribute("noInstance",
            Boolean.valueOf(def.isNoInstance()).toString())
                  .addAttribute("domain",
            new Long(def.getDomain().getId()).toString())
                  .addAttribute("createTime", formatDate.format(def.getCreateTime()))
                  .addAttribute("updateTime", formatDate.format(def.getUpdateTime()));

        // Null variables, note and workForm are written as empty content, so importing the export
        // sets those fields to empty strings rather than null.
        rootDefEle.addElement("variables")
                  .setText((def.getVariables() == null) ? ""
                                                        : def.getVariables());

        rootDefEle.addElement("note")
                  .setText((def.getNote() == null) ? "" : def.getNote());
        // workForm is written as CDATA while note and variables are written as escaped text; the
        // import reads all three with getText, which returns the content in either form.
        rootDefEle.addElement("workForm")
                  .addCDATA((def.getWorkForm() == null) ? "" : def.getWorkForm());

        // States are exported with their database ids, and nodes refer to them through the
        // startState and finishState attributes; importDefinition does not read these state
        // elements.
        if (def.getStates() != null) {
            for (Iterator it = def.getStates().iterator(); it.hasNext();) {
                ProcessState state = (ProcessState) it.next();
                rootDefEle.addElement("state")
                          .addAttribute("id", new Long(state.getId()).toString())
                          .addAttribute("name", state.getName())
                          .setText((state.getNote() == null) ? "" : state.getNote());
            }
        }

        if (def.getNodes() != null) {
            for (Iterator it = def.getNodes().iterator(); it.hasNext();) {
                Node node = (Node) it.next();

                // State 1 marks nodes retired by removeNode or by an import cleanup. Such nodes
                // stay in the database but are left out of the export.
                if (node.getState() != 1) {
                    Element nodeEle = nodeToXml(node);
                    rootEle.add(nodeEle);
                }
            }
        }

        // Transitions carry no state flag, so every stored transition is written.
        if (def.getTransitions() != null) {
            for (Iterator it = def.getTransitions().iterator(); it.hasNext();) {
                Transition tran = (Transition) it.next();
                // sourceNode and targetNode hold database ids that match the node id attributes
                // written above, so importDefinition can translate them through its nodesMap.
                Element tranEle = rootEle.addElement("transition");
                tranEle.addAttribute("id", new Long(tran.getId()).toString())
                       .addAttribute("name",
                    (tran.getName() == null) ? "" : tran.getName())
                       .addAttribute("uid", tran.getUid())
                       .addAttribute("sourceNode",
                    new Long(tran.getSource().getId()).toString())
                       .addAttribute("targetNode",
                    new Long(tran.getTarget().getId()).toString());
            }
        }

        // The stored diagram text is parsed and its root element is appended after the nodes and
        // transitions, at the /workflow/diagram path importDefinition reads.
        if (def.getDiagram().getDiagramXml() != null) {
            Document xmlDoc = DocumentHelper.parseText(def.getDiagram()
                                                          .getDiagramXml());
            Element diag = xmlDoc.getRootElement();

            rootEle.add(diag);
        }

        return doc;
    }

    //保存流程定义
    public long saveDefinition(ProcessDefinition def) throws Exception {
        SessionContext ctx = null;

        try {
            ctx = EntityManagerUtil.currentContext();

            EntityManager em = ctx.getEntityManager();
            Domain curDomain = em.getReference(Domain.class,
                    LoginSession.currentDomainId());

            // An id of 0 means a new definition: Workflow.create is checked for the current
            // context, the license limit applies unless getMaxWorkflowDefinitions returns -1, and
            // the creation time, current domain and state 0 are set. Any other id updates the
            // stored row: Workflow.modify is checked against that row's domain, the incoming
            // fields are copied onto the managed instance with beanCopy, and that instance
            // replaces def.
            if (def.getId() == 0) {
                Service.checkPermission(ctx, "Workflow.create", true);
                // getDefinitionCount counts active definitions in all domains before this one is
                // persisted; when the count is over the limit, the exception carries the text of
                // the system.maxWorkflowExceed property.
                if ((License.getMaxWorkflowDefinitions() != -1) &&
                        (getDefinitionCount(em) > License.getMaxWorkflowDefinitions())) {
                    throw new Exception(
                        Environment.instance()
                                   .getSystemProperty("system.maxWorkflowExceed"));
                }

                def.setCreateTime(new java.sql.Timestamp(
                        System.currentTimeMillis()));
                def.setDomain(curDomain);
                def.setDefinitionState(0);
            } else {
                ProcessDefinition oldDef = (ProcessDefinition) em.getReference(ProcessDefinition.class,
                        def.getId());
                Service.checkPermission(ctx, "Workflow.modify", true,
                    oldDef.getDomain().getId());

                // A non-null group is re-attached to the managed row as a reference by id before
                // the bean copy.
                if (def.getGroup() != null) {
                    oldDef.setGroup((Group) em.getReference(Group.class,
                            def.getGroup().getId()));
                }

                EntityManagerUtil.beanCopy(def, oldDef);
                def = oldDef;
            }

            // updateTime is refreshed on both the create and the update path.
            def.setUpdateTime(new java.sql.Timestamp(System.currentTimeMillis()));

            EntityTransaction tran = em.getTransaction();

            try {
                if (ctx.isCreater()) {
                    tran.begin();
                }

                // The id is tested again after the branch above; on the update path def is now the
                // managed instance, whose id is non-zero, so it is merged.
                if (def.getId() == 0) {
                    em.persist(def);
                } else {
                    em.merge(def);
                }

                if (ctx.isCreater()) {
                    tran.commit();
                }
            } catch (PropertyValueException ex) {
                // A Hibernate PropertyValueException, such as a missing not-null property, is
                // rethrown as a plain Exception carrying its cause's message when it has a cause,
                // and is rethrown unchanged otherwise.
                if (ex.getCause() != null) {
                    throw new Exception(ex.getCause().getMessage());
                }

                throw ex;
            } catch (Exception ex) {
                if (ctx.isCreater()) {
                    tran.rollback();
                }

                throw ex;
            }

            return def.getId();
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    //删除流程定义
    public void removeDefinition(long defId) throws Exception {
        // Soft-deletes a definition: it checks Workflow.remove against the definition's domain,
        // deletes the exported XML file if one exists, clears the group and sets state 1, which
        // every query in this class filters out. Nodes, transitions and the diagram row are left
        // in place.
        SessionContext ctx = null;

        try {
            ctx = EntityManagerUtil.currentContext();

            EntityManager em = ctx.getEntityManager();
            ProcessDefinition def = (ProcessDefinition) em.getReference(ProcessDefinition.class,
                    defId);
            Service.checkPermission(ctx, "Workflow.remove", true, def.getDomain()
                                                                     .getId());

            // The domain is re-read from Environment for its storage name, which locates the
            // exported file.
            Domain d = Environment.instance().getDomain(def.getDomain().getId());

            EntityTransaction tran = em.getTransaction();

            try {
                if (ctx.isCreater()) {
                    tran.begin();
                }

                //删除存在的导出XML
                String xmlFolder = DocumentStorage.getAbsolutePath(d.getStorageName(),
                        "wfdef");
                StringBuilder xmlPath = new StringBuilder();
                xmlPath.append(xmlFolder).append("/").append(def.getUid())
                       .append(".xml");

                File xmlFile = new File(xmlPath.toString());

                // The same inside-folder check used before writing the export also guards this
                // delete, so a uid with .. segments does not remove a file outside the wfdef
                // folder. The file is deleted before the commit, so a rollback does not bring it
                // back.
                if (isInsideFolder(new File(xmlFolder + "/"), xmlFile) &&
                        xmlFile.exists()) {
                    xmlFile.delete();
                }

                def.setGroup(null);
                def.setDefinitionState(1);
                em.merge(def);

                if (ctx.isCreater()) {
                    tran.commit();
                }
            } catch (Exception ex) {
                if (ctx.isCreater()) {
                    tran.rollback();
                }

                throw ex;
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    //根据流程定义名称删除流程定义
    public void removeDefinitionWithName(String name) throws Exception {
        SessionContext ctx = null;

        try {
            ctx = EntityManagerUtil.currentContext();

            EntityManager em = ctx.getEntityManager();

            Query qry = em.createQuery(
                    "from ProcessDefinition d where d.name = :name and d.definitionState = :defState and d.domain.id = :domainId");
            qry.setParameter("name", name);
            qry.setParameter("defState", 0);
            qry.setParameter("domainId", LoginSession.currentDomainId());

            List resultList = qry.getResultList();

            // Uses the same name, state and domain filter as exportDefinitionWithName; only the
            // first match is removed, even when several active definitions share the name.
            if (resultList.size() == 0) {
                throw new BusinessException("Workflow.NotFound", "无法找到指定的工作流定义：" + name);
            }

            EntityTransaction tran = em.getTransaction();

            try {
                if (ctx.isCreater()) {
                    tran.begin();
                }

                // removeDefinition gets its own context and checks Workflow.remove itself; the
                // begin and commit here are issued only when this method's own context is the
                // creator.
                removeDefinition(((ProcessDefinition) resultList.get(0)).getId());

                if (ctx.isCreater()) {
                    tran.commit();
                }
            } catch (Exception ex) {
                if (ctx.isCreater()) {
                    tran.rollback();
                }

                throw ex;
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    //保存流程定义设计器模型
    public void saveDiagram(long defId, String xml) throws Exception {
        SessionContext ctx = null;

        try {
            ctx = EntityManagerUtil.currentContext();
            EntityManager em = ctx.getEntityManager();

            ProcessDefinition def = (ProcessDefinition) em.getReference(ProcessDefinition.class,
                    defId);
            Service.checkPermission(ctx, "Workflow.modify", true,
                def.getDomain().getId());

            def.setUpdateTime(new java.sql.Timestamp(System.currentTimeMillis()));

            EntityTransaction tran = em.getTransaction();

            try {
                if (ctx.isCreater()) {
                    tran.begin();
                }

                // A definition holds at most one ProcessDiagram. The first save creates it and
                // links both sides before persisting it; later saves only replace its XML.
                if (def.getDiagram() == null) {
                    ProcessDiagram dia = new ProcessDiagram();
                    dia.setDiagramXml(xml);
                    dia.setProcessDefinition(def);
                    def.setDiagram(dia);
                    em.persist(dia);
                } else {
                    ProcessDiagram dia = def.getDiagram();
                    dia.setDiagramXml(xml);
                    em.merge(dia);
                }

                if (ctx.isCreater()) {
                    tran.commit();
                }
            } catch (Exception ex) {
                if (ctx.isCreater()) {
                    tran.rollback();
                }

                throw ex;
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    //保存流程定义状态信息列表
    public Set<ProcessState> saveStates(long defId, List<ProcessState> states)
        throws Exception {
        SessionContext ctx = null;

        try {
            ctx = EntityManagerUtil.currentContext();

            EntityManager em = ctx.getEntityManager();
            ProcessDefinition def = (ProcessDefinition) em.getReference(ProcessDefinition.class,
                    defId);
            Service.checkPermission(ctx, "Workflow.modify", true,
                def.getDomain().getId());

            // Replaces the definition's state set with the given list, matched by id. Example:
            // stored states 5 and 7 and an incoming list holding state 5 with a new name plus a
            // new state with id 0 leave 5 updated, 7 removed and the new state added. An incoming
            // state whose non-zero id is not in the stored set is neither copied nor added.
            Set<ProcessState> defStates = def.getStates();

            // A definition without a state collection gets an empty set, so the loops below and
            // the returned value always have a set to work on.
            if (defStates == null) {
                defStates = new HashSet<ProcessState>();
                def.setStates(defStates);
            }

            Map<Long, ProcessState> mapExists = new HashMap<Long, ProcessState>();
            List<ProcessState> rmList = new ArrayList<ProcessState>();

            // Only incoming states with a positive id are indexed for the update pass; id 0 marks
            // a new state.
            for (int i = 0; i < states.size(); i++) {
                ProcessState state = states.get(i);

                if (state.getId() > 0) {
                    mapExists.put(new Long(state.getId()), state);
                }
            }

            def.setUpdateTime(new java.sql.Timestamp(System.currentTimeMillis()));

            EntityTransaction tran = em.getTransaction();

            try {
                if (ctx.isCreater()) {
                    tran.begin();
                }

                //标识删除列表项
                for (Iterator it_del = defStates.iterator(); it_del.hasNext();) {
                    ProcessState oldState = (ProcessState) it_del.next();

                    // A stored state whose id appears in the incoming list receives the incoming
                    // fields through beanCopy; one whose id does not appear is marked for removal.
                    if (mapExists.containsKey(new Long(oldState.getId()))) {
                        EntityManagerUtil.beanCopy(mapExists.get(Long.valueOf(
                                oldState.getId())), oldState);
                    } else {
                        // Removals are collected and applied after this loop, because removing
                        // from defStates while iterating it would throw
                        // ConcurrentModificationException.
                        rmList.add(oldState);
                    }
                }

                //删除数据库列表项
                for (Iterator it_rm = rmList.iterator(); it_rm.hasNext();) {
                    ProcessState rmState = (ProcessState) it_rm.next();
                    defStates.remove(rmState);
                    em.remove(rmState);
                }

                //把新的项目添加到列表
                for (int i = 0; i < states.size(); i++) {
                    ProcessState state = states.get(i);

                    // New states are linked to the definition and added to its set; no persist is
                    // issued for them individually, and merge(def) below is the only persistence
                    // call that covers them.
                    if (state.getId() == 0) {
                        state.setProcessDefinition(def);
                        defStates.add(state);
                    }
                }

                em.merge(def);

                if (ctx.isCreater()) {
                    tran.commit();
                }
            } catch (Exception ex) {
                if (ctx.isCreater()) {
                    tran.rollback();
                }

                throw ex;
            }

            // Returns the definition's current set, including the entries added above.
            return def.getStates();
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    //保存流程定义状态信息
    public ProcessState saveState(long defId, ProcessState state)
        throws Exception {
        SessionContext ctx = null;

        try {
            ctx = EntityManagerUtil.currentContext();

            EntityManager em = ctx.getEntityManager();
            ProcessDefinition def = (ProcessDefinition) em.getReference(ProcessDefinition.class,
                    defId);
            Service.checkPermission(ctx, "Workflow.modify", true,
                def.getDomain().getId());

            // A state with id 0 is linked to the definition and persisted. Otherwise the incoming
            // fields are copied onto the managed state with that id, which is then merged and
            // returned.
            if (state.getId() == 0) {
                state.setProcessDefinition(def);
            } else {
                ProcessState retState = (ProcessState) em.getReference(ProcessState.class,
                        state.getId());
                EntityManagerUtil.beanCopy(state, retState);
                state = retState;
            }

            def.setUpdateTime(new java.sql.Timestamp(System.currentTimeMillis()));

            EntityTransaction tran = em.getTransaction();

            try {
                if (ctx.isCreater()) {
                    tran.begin();
                }

                if (state.getId() == 0) {
                    em.persist(state);
                } else {
                    em.merge(state);
                }

                if (ctx.isCreater()) {
                    tran.commit();
                }

                return state;
            } catch (Exception ex) {
                if (ctx.isCreater()) {
                    tran.rollback();
                }

                throw ex;
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    //删除流程定义状态信息
    public long removeState(long stateId) throws Exception {
        SessionContext ctx = null;

        try {
            ctx = EntityManagerUtil.currentContext();

            EntityManager em = ctx.getEntityManager();
            ProcessState state = (ProcessState) em.getReference(ProcessState.class,
                    stateId);
            // Permission is checked against the domain of the state's own definition, and that
            // definition's updateTime is set before the state is deleted.
            Service.checkPermission(ctx, "Workflow.modify", true,
                state.getProcessDefinition().getDomain().getId());

            state.getProcessDefinition()
                 .setUpdateTime(new java.sql.Timestamp(
                    System.currentTimeMillis()));

            EntityTransaction tran = em.getTransaction();

            try {
                if (ctx.isCreater()) {
                    tran.begin();
                }

                em.remove(state);

                if (ctx.isCreater()) {
                    tran.commit();
                }

                return stateId;
            } catch (Exception ex) {
                if (ctx.isCreater()) {
                    tran.rollback();
                }

                throw ex;
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    //保存AND(与)合并抽象流程结点
    public ANDJoin saveANDJoin(long defId, ANDJoin node) throws Exception {
        SessionContext ctx = null;

        try {
            ctx = EntityManagerUtil.currentContext();

            EntityManager em = ctx.getEntityManager();
            ProcessDefinition def = (ProcessDefinition) em.getReference(ProcessDefinition.class,
                    defId);
            Service.checkPermission(ctx, "Workflow.modify", true,
                def.getDomain().getId());

            // The create-or-update pattern shared by the node savers: id 0 links the node to the
            // definition and persists it, while a non-zero id copies the incoming fields onto the
            // managed node with that id and merges it. This method returns from inside the
            // transaction block and does not touch the task caches.
            if (node.getId() == 0) {
                node.setProcessDefinition(def);
            } else {
                ANDJoin retNode = (ANDJoin) em.getReference(ANDJoin.class,
                        node.getId());
                EntityManagerUtil.beanCopy(node, retNode);
                node = retNode;
            }

            def.setUpdateTime(new java.sql.Timestamp(System.currentTimeMillis()));

            EntityTransaction tran = em.getTransaction();

            try {
                if (ctx.isCreater()) {
                    tran.begin();
                }

                if (node.getId() == 0) {
                    em.persist(node);
                } else {
                    em.merge(node);
                }

                if (ctx.isCreater()) {
                    tran.commit();
                }

                return node;
            } catch (Exception ex) {
                if (ctx.isCreater()) {
                    tran.rollback();
                }

                throw ex;
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    //删除流程定义节点
    public long removeNode(long nodeId) throws Exception {
        SessionContext ctx = null;

        try {
            ctx = EntityManagerUtil.currentContext();

            EntityManager em = ctx.getEntityManager();

            // Soft-removes a node: both transition collections are cleared and the state is set to
            // 1, so the export and the state-0 task queries no longer see it, while the row itself
            // remains.
            Node node = (Node) em.getReference(Node.class, nodeId);
            Service.checkPermission(ctx, "Workflow.modify", true,
                node.getProcessDefinition().getDomain().getId());

            node.getProcessDefinition()
                .setUpdateTime(new java.sql.Timestamp(System.currentTimeMillis()));

            EntityTransaction tran = em.getTransaction();

            try {
                if (ctx.isCreater()) {
                    tran.begin();
                }

                node.getSourceTransitions().clear();
                node.getTargetTransitions().clear();
                node.setState(1);
                em.merge(node);

                if (ctx.isCreater()) {
                    tran.commit();
                }
            } catch (Exception ex) {
                if (ctx.isCreater()) {
                    tran.rollback();
                }

                throw ex;
            }

            //从缓存中去除ID Cache
            if (idTaskCache.containsKey(nodeId)) {
                idTaskCache.remove(nodeId);
            }

            //从名称缓存中去除Task
            String fullName = node.getProcessDefinition().getName() + "." +
                node.getName();

            if (nameTaskCache.containsKey(fullName)) {
                nameTaskCache.remove(fullName);
            }

            if (nameTaskCache.containsKey(node.getUid())) {
                nameTaskCache.remove(node.getUid());
            }

            return nodeId;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    //保存AND(与)拆分抽象流程结点
    public ANDSplit saveANDSplit(long defId, ANDSplit node) throws Exception {
        SessionContext ctx = null;

        try {
            ctx = EntityManagerUtil.currentContext();

            EntityManager em = ctx.getEntityManager();
            ProcessDefinition def = (ProcessDefinition) em.getReference(ProcessDefinition.class,
                    defId);
            Service.checkPermission(ctx, "Workflow.modify", true,
                def.getDomain().getId());

            // Same as saveANDJoin, for an AND split node.
            if (node.getId() == 0) {
                node.setProcessDefinition(def);
            } else {
                ANDSplit retNode = (ANDSplit) em.getReference(ANDSplit.class,
                        node.getId());
                EntityManagerUtil.beanCopy(node, retNode);
                node = retNode;
            }

            def.setUpdateTime(new java.sql.Timestamp(System.currentTimeMillis()));

            EntityTransaction tran = em.getTransaction();

            try {
                if (ctx.isCreater()) {
                    tran.begin();
                }

                if (node.getId() == 0) {
                    em.persist(node);
                } else {
                    em.merge(node);
                }

                if (ctx.isCreater()) {
                    tran.commit();
                }

                return node;
            } catch (Exception ex) {
                if (ctx.isCreater()) {
                    tran.rollback();
                }

                throw ex;
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    //保存自动任务流程结点
    public AutoTask saveAutoTask(long defId, AutoTask node) throws Exception {
        SessionContext ctx = null;

        try {
            ctx = EntityManagerUtil.currentContext();

            EntityManager em = ctx.getEntityManager();
            ProcessDefinition def = (ProcessDefinition) em.getReference(ProcessDefinition.class,
                    defId);
            Service.checkPermission(ctx, "Workflow.modify", true,
                def.getDomain().getId());

            // Same create-or-update pattern as saveANDJoin, followed by the task cache refresh
            // below.
            if (node.getId() == 0) {
                node.setProcessDefinition(def);
            } else {
                AutoTask retNode = (AutoTask) em.getReference(AutoTask.class,
                        node.getId());
                EntityManagerUtil.beanCopy(node, retNode);
                node = retNode;
            }

            def.setUpdateTime(new java.sql.Timestamp(System.currentTimeMillis()));

            EntityTransaction tran = em.getTransaction();

            try {
                if (ctx.isCreater()) {
                    tran.begin();
                }

                if (node.getId() == 0) {
                    em.persist(node);
                } else {
                    em.merge(node);
                }

                if (ctx.isCreater()) {
                    tran.commit();
                }
            } catch (Exception ex) {
                if (ctx.isCreater()) {
                    tran.rollback();
                }

                throw ex;
            }

            // definitionName is set on the returned instance after the commit; getTaskWithId sets
            // the same value on the tasks it caches.
            node.setDefinitionName(def.getName());

            //refresh cache
            if (idTaskCache.containsKey(node.getId())) {
                idTaskCache.put(node.getId(), node);
            }

            String fullName = node.getProcessDefinition().getName() + "." +
                node.getName();

            if (nameTaskCache.containsKey(fullName)) {
                nameTaskCache.put(fullName, node);
            }

            if (nameTaskCache.containsKey(node.getUid())) {
                nameTaskCache.put(node.getUid(), node);
            }

            return node;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    //保存流程结束抽象结点
    public EndTask saveEndTask(long defId, EndTask node) throws Exception {
        SessionContext ctx = null;

        try {
            ctx = EntityManagerUtil.currentContext();

            EntityManager em = ctx.getEntityManager();
            ProcessDefinition def = (ProcessDefinition) em.getReference(ProcessDefinition.class,
                    defId);
            Service.checkPermission(ctx, "Workflow.modify", true,
                def.getDomain().getId());

            // Same create-or-update pattern and cache refresh as saveAutoTask.
            if (node.getId() == 0) {
                node.setProcessDefinition(def);
            } else {
                EndTask retNode = (EndTask) em.getReference(EndTask.class,
                        node.getId());
                EntityManagerUtil.beanCopy(node, retNode);
                node = retNode;
            }

            def.setUpdateTime(new java.sql.Timestamp(System.currentTimeMillis()));

            EntityTransaction tran = em.getTransaction();

            try {
                if (ctx.isCreater()) {
                    tran.begin();
                }

                if (node.getId() == 0) {
                    em.persist(node);
                } else {
                    em.merge(node);
                }

                if (ctx.isCreater()) {
                    tran.commit();
                }
            } catch (Exception ex) {
                if (ctx.isCreater()) {
                    tran.rollback();
                }

                throw ex;
            }

            node.setDefinitionName(def.getName());

            //refresh cache
            if (idTaskCache.containsKey(node.getId())) {
                idTaskCache.put(node.getId(), node);
            }

            String fullName = node.getProcessDefinition().getName() + "." +
                node.getName();

            if (nameTaskCache.containsKey(fullName)) {
                nameTaskCache.put(fullName, node);
            }

            if (nameTaskCache.containsKey(node.getUid())) {
                nameTaskCache.put(node.getUid(), node);
            }

            return node;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    //保存人为启动流程的抽象结点
    public HumanStartTask saveHumanStartTask(long defId, HumanStartTask node)
        throws Exception {
        SessionContext ctx = null;

        try {
            ctx = EntityManagerUtil.currentContext();

            EntityManager em = ctx.getEntityManager();
            ProcessDefinition def = (ProcessDefinition) em.getReference(ProcessDefinition.class,
                    defId);
            Service.checkPermission(ctx, "Workflow.modify", true,
                def.getDomain().getId());

            // For a new node, a positive departmentGroupId is resolved with em.find and becomes
            // the department group; zero or a negative value leaves whatever group object the node
            // already carries.
            if (node.getId() == 0) {
                node.setProcessDefinition(def);

                if (node.getDepartmentGroupId() > 0) {
                    node.setDepartmentGroup((Group) em.find(Group.class,
                            node.getDepartmentGroupId()));
                }
            } else {
                HumanStartTask retNode = (HumanStartTask) em.getReference(HumanStartTask.class,
                        node.getId());

                // After the bean copy, departmentGroup and role are set explicitly from the
                // incoming node, and a positive departmentGroupId then overrides the group. An
                // incoming node with a null role therefore clears the stored role.
                EntityManagerUtil.beanCopy(node, retNode);
                retNode.setDepartmentGroup(node.getDepartmentGroup());
                retNode.setRole(node.getRole());

                if (node.getDepartmentGroupId() > 0) {
                    retNode.setDepartmentGroup((Group) em.find(Group.class,
                            node.getDepartmentGroupId()));
                }

                node = retNode;
            }

            def.setUpdateTime(new java.sql.Timestamp(System.currentTimeMillis()));

            EntityTransaction tran = em.getTransaction();

            try {
                if (ctx.isCreater()) {
                    tran.begin();
                }

                if (node.getId() == 0) {
                    em.persist(node);
                } else {
                    em.merge(node);
                }

                if (ctx.isCreater()) {
                    tran.commit();
                }
            } catch (Exception ex) {
                if (ctx.isCreater()) {
                    tran.rollback();
                }

                throw ex;
            }

            node.setDefinitionName(def.getName());

            //refresh cache
            if (idTaskCache.containsKey(node.getId())) {
                idTaskCache.put(node.getId(), node);
            }

            String fullName = node.getProcessDefinition().getName() + "." +
                node.getName();

            if (nameTaskCache.containsKey(fullName)) {
                nameTaskCache.put(fullName, node);
            }

            if (nameTaskCache.containsKey(node.getUid())) {
                nameTaskCache.put(node.getUid(), node);
            }

            return node;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    //保存人为任务抽象结点
    public HumanTask saveHumanTask(long defId, HumanTask node)
        throws Exception {
        SessionContext ctx = null;

        try {
            ctx = EntityManagerUtil.currentContext();

            EntityManager em = ctx.getEntityManager();
            ProcessDefinition def = (ProcessDefinition) em.getReference(ProcessDefinition.class,
                    defId);
            Service.checkPermission(ctx, "Workflow.modify", true,
                def.getDomain().getId());

            // Same department group and role handling as saveHumanStartTask.
            if (node.getId() == 0) {
                node.setProcessDefinition(def);

                if (node.getDepartmentGroupId() > 0) {
                    node.setDepartmentGroup((Group) em.find(Group.class,
                            node.getDepartmentGroupId()));
                }
            } else {
                HumanTask retNode = (HumanTask) em.getReference(HumanTask.class,
                        node.getId());
                EntityManagerUtil.beanCopy(node, retNode);
                retNode.setDepartmentGroup(node.getDepartmentGroup());
                retNode.setRole(node.getRole());

                if (node.getDepartmentGroupId() > 0) {
                    retNode.setDepartmentGroup((Group) em.find(Group.class,
                            node.getDepartmentGroupId()));
                }

                node = retNode;
            }

            // Links the node to this definition when it has none.
            if (node.getProcessDefinition() == null) {
                node.setProcessDefinition(def);
            }

            def.setUpdateTime(new java.sql.Timestamp(System.currentTimeMillis()));

            EntityTransaction tran = em.getTransaction();

            try {
                if (ctx.isCreater()) {
                    tran.begin();
                }

                if (node.getId() == 0) {
                    em.persist(node);
                } else {
                    em.merge(node);
                }

                if (ctx.isCreater()) {
                    tran.commit();
                }
            } catch (Exception ex) {
                if (ctx.isCreater()) {
                    tran.rollback();
                }

                throw ex;
            }

            node.setDefinitionName(def.getName());

            //refresh cache
            if (idTaskCache.containsKey(node.getId())) {
                idTaskCache.put(node.getId(), node);
            }

            String fullName = node.getProcessDefinition().getName() + "." +
                node.getName();

            if (nameTaskCache.containsKey(fullName)) {
                nameTaskCache.put(fullName, node);
            }

            if (nameTaskCache.containsKey(node.getUid())) {
                nameTaskCache.put(node.getUid(), node);
            }

            return node;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    //保存子流程
    public SubProcessTask saveSubProcessTask(long defId, SubProcessTask node)
        throws Exception {
        SessionContext ctx = null;

        try {
            ctx = EntityManagerUtil.currentContext();

            EntityManager em = ctx.getEntityManager();
            ProcessDefinition def = (ProcessDefinition) em.getReference(ProcessDefinition.class,
                    defId);
            Service.checkPermission(ctx, "Workflow.modify", true,
                def.getDomain().getId());

            Object subTran = null;
            Object subTaskDef = null;

            if (node.getId() == 0) {
                node.setProcessDefinition(def);

                // For a new node, a positive startTaskId and subprocessId are resolved with
                // em.find into the start task and the sub-definition; em.find returns null for an
                // unknown id, and that null becomes the association.
                if (node.getStartTaskId() > 0) {
                    node.setStartTask((StartTask) em.find(StartTask.class,
                            node.getStartTaskId()));
                }

                if (node.getSubprocessId() > 0) {
                    node.setSubprocess((ProcessDefinition) em.find(ProcessDefinition.class,
                            node.getSubprocessId()));
                }
            } else {
                SubProcessTask retNode = (SubProcessTask) em.getReference(SubProcessTask.class,
                        node.getId());
                EntityManagerUtil.beanCopy(node, retNode);
                // On update, the incoming startTask and subprocess objects are set first, then
                // replaced by the id-based lookups when those ids are positive.
                retNode.setStartTask(node.getStartTask());
                retNode.setSubprocess(node.getSubprocess());

                if (node.getStartTaskId() > 0) {
                    retNode.setStartTask((StartTask) em.find(StartTask.class,
                            node.getStartTaskId()));
                }

                if (node.getSubprocessId() > 0) {
                    retNode.setSubprocess((ProcessDefinition) em.find(ProcessDefinition.class,
                            node.getSubprocessId()));
                }

                node = retNode;
            }

            if (node.getProcessDefinition() == null) {
                node.setProcessDefinition(def);
            }

            def.setUpdateTime(new java.sql.Timestamp(System.currentTimeMillis()));

            EntityTransaction tran = em.getTransaction();

            try {
                if (ctx.isCreater()) {
                    tran.begin();
                }

                if (node.getId() == 0) {
                    em.persist(node);
                } else {
                    em.merge(node);
                }

                if (ctx.isCreater()) {
                    tran.commit();
                }
            } catch (Exception ex) {
                if (ctx.isCreater()) {
                    tran.rollback();
                }

                throw ex;
            }

            node.setDefinitionName(def.getName());

            //refresh cache
            if (idTaskCache.containsKey(node.getId())) {
                idTaskCache.put(node.getId(), node);
            }

            String fullName = node.getProcessDefinition().getName() + "." +
                node.getName();

            if (nameTaskCache.containsKey(fullName)) {
                nameTaskCache.put(fullName, node);
            }

            if (nameTaskCache.containsKey(node.getUid())) {
                nameTaskCache.put(node.getUid(), node);
            }

            return node;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    //保存消息接收任务抽象结点
    public MessageReceiveTask saveMessageReceiveTask(long defId,
        MessageReceiveTask node) throws Exception {
        SessionContext ctx = null;

        try {
            ctx = EntityManagerUtil.currentContext();

            EntityManager em = ctx.getEntityManager();
            ProcessDefinition def = (ProcessDefinition) em.getReference(ProcessDefinition.class,
                    defId);
            Service.checkPermission(ctx, "Workflow.modify", true,
                def.getDomain().getId());

            // Same create-or-update pattern and cache refresh as saveAutoTask; receiver,
            // messageType and headPattern are carried by the bean copy.
            if (node.getId() == 0) {
                node.setProcessDefinition(def);
            } else {
                MessageReceiveTask retNode = (MessageReceiveTask) em.getReference(MessageReceiveTask.class,
                        node.getId());
                EntityManagerUtil.beanCopy(node, retNode);
                node = retNode;
            }

            def.setUpdateTime(new java.sql.Timestamp(System.currentTimeMillis()));

            EntityTransaction tran = em.getTransaction();

            try {
                if (ctx.isCreater()) {
                    tran.begin();
                }

                if (node.getId() == 0) {
                    em.persist(node);
                } else {
                    em.merge(node);
                }

                if (ctx.isCreater()) {
                    tran.commit();
                }
            } catch (Exception ex) {
                if (ctx.isCreater()) {
                    tran.rollback();
                }

                throw ex;
            }

            node.setDefinitionName(def.getName());

            //refresh cache
            if (idTaskCache.containsKey(node.getId())) {
                idTaskCache.put(node.getId(), node);
            }

            String fullName = node.getProcessDefinition().getName() + "." +
                node.getName();

            if (nameTaskCache.containsKey(fullName)) {
                nameTaskCache.put(fullName, node);
            }

            if (nameTaskCache.containsKey(node.getUid())) {
                nameTaskCache.put(node.getUid(), node);
            }

            return node;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    //保存消息发送任务抽象结点
    public MessageSendTask saveMessageSendTask(long defId, MessageSendTask node)
        throws Exception {
        SessionContext ctx = null;

        try {
            ctx = EntityManagerUtil.currentContext();

            EntityManager em = ctx.getEntityManager();
            ProcessDefinition def = (ProcessDefinition) em.getReference(ProcessDefinition.class,
                    defId);
            Service.checkPermission(ctx, "Workflow.modify", true,
                def.getDomain().getId());

            // Same create-or-update pattern and cache refresh as saveAutoTask.
            if (node.getId() == 0) {
                node.setProcessDefinition(def);
            } else {
                MessageSendTask retNode = (MessageSendTask) em.getReference(MessageSendTask.class,
                        node.getId());
                EntityManagerUtil.beanCopy(node, retNode);
                node = retNode;
            }

            def.setUpdateTime(new java.sql.Timestamp(System.currentTimeMillis()));

            EntityTransaction tran = em.getTransaction();

            try {
                if (ctx.isCreater()) {
                    tran.begin();
                }

                if (node.getId() == 0) {
                    em.persist(node);
                } else {
                    em.merge(node);
                }

                if (ctx.isCreater()) {
                    tran.commit();
                }
            } catch (Exception ex) {
                if (ctx.isCreater()) {
                    tran.rollback();
                }

                throw ex;
            }

            node.setDefinitionName(def.getName());

            //refresh cache
            if (idTaskCache.containsKey(node.getId())) {
                idTaskCache.put(node.getId(), node);
            }

            String fullName = node.getProcessDefinition().getName() + "." +
                node.getName();

            if (nameTaskCache.containsKey(fullName)) {
                nameTaskCache.put(fullName, node);
            }

            if (nameTaskCache.containsKey(node.getUid())) {
                nameTaskCache.put(node.getUid(), node);
            }

            return node;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    //保存消息启动流程抽象结点
    public MessageStartTask saveMessageStartTask(long defId,
        MessageStartTask node) throws Exception {
        SessionContext ctx = null;

        try {
            ctx = EntityManagerUtil.currentContext();

            EntityManager em = ctx.getEntityManager();
            ProcessDefinition def = (ProcessDefinition) em.getReference(ProcessDefinition.class,
                    defId);
            Service.checkPermission(ctx, "Workflow.modify", true,
                def.getDomain().getId());

            // Like a timed start task, each message start task owns one filter item (handle type 2)
            // that starts its definition when a matching message arrives.
            MessageFilterItem filterItem = new MessageFilterItem();

            // A new node gets a new filter item. An existing node reuses the first filter item
            // stored for its task id and this definition, and keeps the new one when none is
            // found.
            if (node.getId() == 0) {
                node.setProcessDefinition(def);
            } else {
                MessageStartTask retNode = (MessageStartTask) em.getReference(MessageStartTask.class,
                        node.getId());
                EntityManagerUtil.beanCopy(node, retNode);
                node = retNode;

                List list = em.createQuery(
                        "from MessageFilterItem f where f.taskId = :taskId and f.processDefinitionId = :defId")
                        .setParameter("taskId", node.getId()).setParameter("defId", def.getId())
                        .getResultList();

                if (list.size() > 0) {
                    filterItem = (MessageFilterItem) list.get(0);
                }
            }

            // The filter copies the node's receiver, message type and head pattern and points back
            // at this definition and its domain, so each save of a message start task updates its
            // filter to match.
            filterItem.setMessageType(node.getMessageType());
            filterItem.setReceiver(node.getReceiver());
            filterItem.setHeadPattern(node.getHeadPattern());
            filterItem.setHandleType(MessageFilterItem.HandleType.PROCESS_DEF);
            filterItem.setProcessDefinitionId(def.getId());
            filterItem.setDomainId(def.getDomain().getId());

            def.setUpdateTime(new java.sql.Timestamp(System.currentTimeMillis()));

            EntityTransaction tran = em.getTransaction();

            try {
                if (ctx.isCreater()) {
                    tran.begin();
                }

                if (node.getId() == 0) {
                    em.persist(node);
                } else {
                    em.merge(node);
                }

                // taskId is assigned after the node is persisted or merged, so that a new node's
                // generated id is used; the filter is then persisted if new or merged if stored.
                filterItem.setTaskId(node.getId());

                if (filterItem.getId() == 0) {
                    em.persist(filterItem);
                } else {
                    em.merge(filterItem);
                }

                if (ctx.isCreater()) {
                    tran.commit();
                }
            } catch (Exception ex) {
                if (ctx.isCreater()) {
                    tran.rollback();
                }

                throw ex;
            }

            node.setDefinitionName(def.getName());

            //refresh cache
            if (idTaskCache.containsKey(node.getId())) {
                idTaskCache.put(node.getId(), node);
            }

            String fullName = node.getProcessDefinition().getName() + "." +
                node.getName();

            if (nameTaskCache.containsKey(fullName)) {
                nameTaskCache.put(fullName, node);
            }

            if (nameTaskCache.containsKey(node.getUid())) {
                nameTaskCache.put(node.getUid(), node);
            }

            return node;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    //保存OR(或)合并抽象流程结点
    public ORJoin saveORJoin(long defId, ORJoin node) throws Exception {
        SessionContext ctx = null;

        try {
            ctx = EntityManagerUtil.currentContext();

            EntityManager em = ctx.getEntityManager();
            ProcessDefinition def = (ProcessDefinition) em.getReference(ProcessDefinition.class,
                    defId);
            Service.checkPermission(ctx, "Workflow.modify", true,
                def.getDomain().getId());

            // Same as saveANDJoin, for an OR join node.
            if (node.getId() == 0) {
                node.setProcessDefinition(def);
            } else {
                ORJoin retNode = (ORJoin) em.getReference(ORJoin.class,
                        node.getId());
                EntityManagerUtil.beanCopy(node, retNode);
                node = retNode;
            }

            def.setUpdateTime(new java.sql.Timestamp(System.currentTimeMillis()));

            EntityTransaction tran = em.getTransaction();

            try {
                if (ctx.isCreater()) {
                    tran.begin();
                }

                if (node.getId() == 0) {
                    em.persist(node);
                } else {
                    em.merge(node);
                }

                if (ctx.isCreater()) {
                    tran.commit();
                }

                return node;
            } catch (Exception ex) {
                if (ctx.isCreater()) {
                    tran.rollback();
                }

                throw ex;
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    //保存OR(或)拆分抽象流程结点
    public ORSplit saveORSplit(long defId, ORSplit node) throws Exception {
        SessionContext ctx = null;

        try {
            ctx = EntityManagerUtil.currentContext();

            EntityManager em = ctx.getEntityManager();
            ProcessDefinition def = (ProcessDefinition) em.getReference(ProcessDefinition.class,
                    defId);
            Service.checkPermission(ctx, "Workflow.modify", true,
                def.getDomain().getId());

            // Same as saveANDJoin, for an OR split node.
            if (node.getId() == 0) {
                node.setProcessDefinition(def);
            } else {
                ORSplit retNode = (ORSplit) em.getReference(ORSplit.class,
                        node.getId());
                EntityManagerUtil.beanCopy(node, retNode);
                node = retNode;
            }

            def.setUpdateTime(new java.sql.Timestamp(System.currentTimeMillis()));

            EntityTransaction tran = em.getTransaction();

            try {
                if (ctx.isCreater()) {
                    tran.begin();
                }

                if (node.getId() == 0) {
                    em.persist(node);
                } else {
                    em.merge(node);
                }

                if (ctx.isCreater()) {
                    tran.commit();
                }

                return node;
            } catch (Exception ex) {
                if (ctx.isCreater()) {
                    tran.rollback();
                }

                throw ex;
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    //保存流程启动抽象结点
    public StartTask saveStartTask(long defId, StartTask node)
        throws Exception {
        SessionContext ctx = null;

        try {
            ctx = EntityManagerUtil.currentContext();

            EntityManager em = ctx.getEntityManager();
            ProcessDefinition def = (ProcessDefinition) em.getReference(ProcessDefinition.class,
                    defId);
            Service.checkPermission(ctx, "Workflow.modify", true,
                def.getDomain().getId());

            // Same create-or-update pattern and cache refresh as saveAutoTask.
            if (node.getId() == 0) {
                node.setProcessDefinition(def);
            } else {
                StartTask retNode = (StartTask) em.getReference(StartTask.class,
                        node.getId());
                EntityManagerUtil.beanCopy(node, retNode);
                node = retNode;
            }

            def.setUpdateTime(new java.sql.Timestamp(System.currentTimeMillis()));

            EntityTransaction tran = em.getTransaction();

            try {
                if (ctx.isCreater()) {
                    tran.begin();
                }

                if (node.getId() == 0) {
                    em.persist(node);
                } else {
                    em.merge(node);
                }

                if (ctx.isCreater()) {
                    tran.commit();
                }
            } catch (Exception ex) {
                if (ctx.isCreater()) {
                    tran.rollback();
                }

                throw ex;
            }

            node.setDefinitionName(def.getName());

            //refresh cache
            if (idTaskCache.containsKey(node.getId())) {
                idTaskCache.put(node.getId(), node);
            }

            String fullName = node.getProcessDefinition().getName() + "." +
                node.getName();

            if (nameTaskCache.containsKey(fullName)) {
                nameTaskCache.put(fullName, node);
            }

            if (nameTaskCache.containsKey(node.getUid())) {
                nameTaskCache.put(node.getUid(), node);
            }

            return node;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    //保存定时流程启动抽象结点
    public TimeStartTask saveTimeStartTask(long defId, TimeStartTask node)
        throws Exception {
        SessionContext ctx = null;

        try {
            ctx = EntityManagerUtil.currentContext();

            EntityManager em = ctx.getEntityManager();
            ProcessDefinition def = (ProcessDefinition) em.getReference(ProcessDefinition.class,
                    defId);
            Service.checkPermission(ctx, "Workflow.modify", true,
                def.getDomain().getId());

            TimeTrigerItem trigerItem;

            // Each time start task owns one TimeTrigerItem that mirrors its schedule fields. A new
            // node gets a new item; for an existing node the item is looked up by task id and
            // definition id.
            if (node.getId() == 0) {
                node.setProcessDefinition(def);
                trigerItem = new TimeTrigerItem();
            } else {
                TimeStartTask retNode = (TimeStartTask) em.getReference(TimeStartTask.class,
                        node.getId());
                EntityManagerUtil.beanCopy(node, retNode);
                node = retNode;

                Query q = em.createQuery(
                        "from TimeTrigerItem t where t.taskId = :taskId and t.processDefinitionId = :defId");
                q.setParameter("defId", def.getId());
                q.setParameter("taskId", node.getId());

                List list = q.getResultList();

                if (list.size() == 0) {
                    trigerItem = new TimeTrigerItem();
                    // When a stored node has no item yet, a new one is persisted here, before the
                    // transaction block below, and the later merge then updates it.
                    em.persist(trigerItem);
                } else {
                    trigerItem = (TimeTrigerItem) list.get(0);
                }
            }

            // The schedule fields are copied on both paths. For a new node taskId is still 0 at
            // this point and is set again after the node is persisted.
            trigerItem.setDate(node.getDate());
            trigerItem.setDomainId(def.getDomain().getId());
            trigerItem.setHandleType(TimeTrigerItem.HandleType.PROCESS_DEF);
            trigerItem.setMilliseconds(node.getMilliseconds());
            trigerItem.setProcessDefinitionId(def.getId());
            trigerItem.setTaskId(node.getId());
            trigerItem.setTrigerMode(node.getTrigerMode());
            trigerItem.setWeekDays(node.getWeekDays());

            def.setUpdateTime(new java.sql.Timestamp(System.currentTimeMillis()));

            EntityTransaction tran = em.getTransaction();

            try {
                if (ctx.isCreater()) {
                    tran.begin();
                }

                // For a new node, the item is linked to the node, the node is persisted so it has
                // an id, then the item receives that id and is persisted; for an existing node,
                // the node and its item are both merged.
                if (node.getId() == 0) {
                    node.setTrigerItem(trigerItem);
                    em.persist(node);
                    trigerItem.setTaskId(node.getId());
                    em.persist(trigerItem);
                } else {
                    em.merge(node);
                    em.merge(trigerItem);
                }

                if (ctx.isCreater()) {
                    tran.commit();
                }
            } catch (Exception ex) {
                if (ctx.isCreater()) {
                    tran.rollback();
                }

                throw ex;
            }

            node.setDefinitionName(def.getName());

            //refresh cache
            if (idTaskCache.containsKey(node.getId())) {
                idTaskCache.put(node.getId(), node);
            }

            String fullName = node.getProcessDefinition().getName() + "." +
                node.getName();

            if (nameTaskCache.containsKey(fullName)) {
                nameTaskCache.put(fullName, node);
            }

            if (nameTaskCache.containsKey(node.getUid())) {
                nameTaskCache.put(node.getUid(), node);
            }

            return node;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    //保存时间任务结点
    public TimeTask saveTimeTask(long defId, TimeTask node)
        throws Exception {
        SessionContext ctx = null;

        try {
            ctx = EntityManagerUtil.currentContext();

            EntityManager em = ctx.getEntityManager();
            ProcessDefinition def = (ProcessDefinition) em.getReference(ProcessDefinition.class,
                    defId);
            Service.checkPermission(ctx, "Workflow.modify", true,
                def.getDomain().getId());

            // Same create-or-update pattern and cache refresh as saveAutoTask.
            if (node.getId() == 0) {
                node.setProcessDefinition(def);
            } else {
                TimeTask retNode = (TimeTask) em.getReference(TimeTask.class,
                        node.getId());
                EntityManagerUtil.beanCopy(node, retNode);
                node = retNode;
            }

            def.setUpdateTime(new java.sql.Timestamp(System.currentTimeMillis()));

            EntityTransaction tran = em.getTransaction();

            try {
                if (ctx.isCreater()) {
                    tran.begin();
                }

                if (node.getId() == 0) {
                    em.persist(node);
                } else {
                    em.merge(node);
                }

                if (ctx.isCreater()) {
                    tran.commit();
                }
            } catch (Exception ex) {
                if (ctx.isCreater()) {
                    tran.rollback();
                }

                throw ex;
            }

            node.setDefinitionName(def.getName());

            //refresh cache
            if (idTaskCache.containsKey(node.getId())) {
                idTaskCache.put(node.getId(), node);
            }

            String fullName = node.getProcessDefinition().getName() + "." +
                node.getName();

            if (nameTaskCache.containsKey(fullName)) {
                nameTaskCache.put(fullName, node);
            }

            if (nameTaskCache.containsKey(node.getUid())) {
                nameTaskCache.put(node.getUid(), node);
            }

            return node;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    //保存流程定义转移
    public Transition saveTransition(long defId, Transition trans,
        long sourceId, long targetId) throws Exception {
        SessionContext ctx = null;

        try {
            ctx = EntityManagerUtil.currentContext();

            EntityManager em = ctx.getEntityManager();
            ProcessDefinition def = (ProcessDefinition) em.getReference(ProcessDefinition.class,
                    defId);
            Service.checkPermission(ctx, "Workflow.modify", true,
                def.getDomain().getId());

            // Source and target are taken as references by id; getReference does not check that
            // the rows exist, so an unknown id fails only when the reference is read or flushed.
            Node source = (Node) em.getReference(Node.class, sourceId);
            Node target = (Node) em.getReference(Node.class, targetId);

            if (trans.getId() == 0) {
                trans.setProcessDefinition(def);
            } else {
                Transition retTrans = (Transition) em.getReference(Transition.class,
                        trans.getId());
                EntityManagerUtil.beanCopy(trans, retTrans);
                trans = retTrans;
            }

            // Source and target are set on both paths after the bean copy, so the ids passed in
            // always decide the transition's endpoints.
            trans.setSource(source);
            trans.setTarget(target);

            def.setUpdateTime(new java.sql.Timestamp(System.currentTimeMillis()));

            EntityTransaction tran = em.getTransaction();

            try {
                if (ctx.isCreater()) {
                    tran.begin();
                }

                if (trans.getId() == 0) {
                    em.persist(trans);
                } else {
                    em.merge(trans);
                }

                if (ctx.isCreater()) {
                    tran.commit();
                }

                return trans;
            } catch (Exception ex) {
                if (ctx.isCreater()) {
                    tran.rollback();
                }

                throw ex;
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    //删除流程定义转移
    public long removeTransition(long transId) throws Exception {
        SessionContext ctx = null;

        try {
            ctx = EntityManagerUtil.currentContext();

            EntityManager em = ctx.getEntityManager();
            Transition trans = (Transition) em.getReference(Transition.class,
                    transId);
            Service.checkPermission(ctx, "Workflow.modify", true,
                trans.getProcessDefinition().getDomain().getId());

            trans.getProcessDefinition()
                 .setUpdateTime(new java.sql.Timestamp(
                    System.currentTimeMillis()));

            EntityTransaction tran = em.getTransaction();

            try {
                if (ctx.isCreater()) {
                    tran.begin();
                }

                // Unlike a node, a transition is deleted outright.
                em.remove(trans);

                if (ctx.isCreater()) {
                    tran.commit();
                }

                return transId;
            } catch (Exception ex) {
                if (ctx.isCreater()) {
                    tran.rollback();
                }

                throw ex;
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    //根据任务结点ID获取任务结点
    public Task getTaskWithId(long id) throws Exception {
        // A cache hit returns the same Task object to every caller without reading the database.
        // On a miss the task is loaded, given its definition name and cached. A missing id returns
        // null and is not cached, so each later miss queries again.
        if (idTaskCache.containsKey(id)) {
            return idTaskCache.get(id);
        }

        SessionContext ctx = null;

        try {
            ctx = EntityManagerUtil.currentContext();
            EntityManager em = ctx.getEntityManager();

            // em.find with Task.class returns the stored Task of any subclass for that id, or
            // null.
            Task task = (Task) em.find(Task.class, id);

            if (task != null) {
                task.setDefinitionName(task.getProcessDefinition().getName());
                idTaskCache.put(id, task);
            }

            return task;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    //根据任务结点名称及所属定义名称获取任务结点
    public Task getTaskWithName(String taskName, String definitionName)
        throws Exception {
        //判断名称缓存
        String fullName = definitionName + "." + taskName;

        if (nameTaskCache.containsKey(fullName)) {
            return nameTaskCache.get(fullName);
        }

        SessionContext ctx = null;

        try {
            ctx = EntityManagerUtil.currentContext();
            EntityManager em = ctx.getEntityManager();

            // Matches an active task (state 0) of an active definition by task name and definition
            // name, in any domain; when several match, the first row is used and cached.
            Query qry = em.createQuery(
                    "from Task t where t.name = :name and t.processDefinition.name = :defName and t.state = :state "
                    +
                    "and t.processDefinition.definitionState = :defState ");
            qry.setParameter("name", taskName);
            qry.setParameter("state", 0);
            qry.setParameter("defName", definitionName);
            qry.setParameter("defState", 0);

            List resultList = qry.getResultList();

            if (resultList.size() == 0) {
                return null;
            }

            Task task = (Task) resultList.get(0);

            //放进缓存
            nameTaskCache.put(fullName, task);

            // definitionName and definitionUID are set on the same object that was just cached, so
            // the cache entry carries them as well.
            if (task.getProcessDefinition() != null) {
                task.setDefinitionName(task.getProcessDefinition().getName());
                task.setDefinitionUID(task.getProcessDefinition().getUid());
            }

            return ((Task) resultList.get(0));
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    //根据任务UID及所属定义UID获取任务结点
    public Task getTaskWithUID(String taskUID, String definitionUID)
        throws Exception {
        //判断名称缓存
        if (nameTaskCache.containsKey(taskUID)) {
            return nameTaskCache.get(taskUID);
        }

        SessionContext ctx = null;

        try {
            ctx = EntityManagerUtil.currentContext();
            EntityManager em = ctx.getEntityManager();

            // The cache key is the task uid alone, so a cache hit is returned without checking
            // definitionUID. The query requires both uids and task state 0 but does not filter on
            // the definition's state.
            Query qry = em.createQuery(
                    "from Task t where t.uid = :taskUID and t.processDefinition.uid = :defUID and t.state = :state ");
            qry.setParameter("taskUID", taskUID);
            qry.setParameter("state", 0);
            qry.setParameter("defUID", definitionUID);

            List resultList = qry.getResultList();

            if (resultList.size() == 0) {
                return null;
            }

            Task task = (Task) resultList.get(0);

            //放进缓存
            nameTaskCache.put(taskUID, task);

            if (task.getProcessDefinition() != null) {
                task.setDefinitionName(task.getProcessDefinition().getName());
                task.setDefinitionUID(task.getProcessDefinition().getUid());
            }

            return ((Task) resultList.get(0));
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    //获取所有可用的人为启动流程任务结点
    public List<HumanStartTask> getHumanStartTasks() throws Exception {
        SessionContext ctx = null;

        try {
            ctx = EntityManagerUtil.currentContext();
            EntityManager em = ctx.getEntityManager();

            // Returns the active human start tasks of active definitions in the current domain,
            // each with definitionName and definitionUID filled in; nothing is cached here.
            Query qry = em.createQuery(
                    "from HumanStartTask t where t.processDefinition.definitionState = :defState and " +
                    "t.processDefinition.domain.id = :domainId and t.state = :state");
            qry.setParameter("state", 0);
            qry.setParameter("defState", 0);
            qry.setParameter("domainId", LoginSession.currentDomainId());

            List resultList = qry.getResultList();

            for (Iterator nodeIT = resultList.iterator(); nodeIT.hasNext();) {
                Task task = (Task) nodeIT.next();

                if (task.getProcessDefinition() != null) {
                    task.setDefinitionName(task.getProcessDefinition()
                                               .getName());
                    task.setDefinitionUID(task.getProcessDefinition().getUid());
                }
            }

            return resultList;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    /**
     * Builds a new, unsaved Node from one node element. The class is chosen by the task_type
     * attribute, then name, uid and note are set, and for Task subclasses the script texts and the
     * start and finish states as well. References to roles, groups, start tasks and
     * sub-definitions are resolved against the database through em and are kept only when the
     * stored name matches the name in the file; otherwise the reference is left unset.
     */
    private Node xmlToNode(Element nodeEle, EntityManager em)
        throws Exception {
        SimpleDateFormat formatDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Node retNode = null;
        String taskType = nodeEle.attributeValue("task_type");

        //创建对象并设置基本属性
        if ("AutoTask".equals(taskType)) {
            retNode = new AutoTask();
        } else if ("EndTask".equals(taskType)) {
            retNode = new EndTask();
        } else if ("HumanStartTask".equals(
                    taskType)) {
            HumanStartTask task = new HumanStartTask();
            retNode = task;

            // enableRule is required: Integer.parseInt on a missing attribute throws
            // NumberFormatException, which aborts the import.
            task.setEnableRule(Integer.parseInt(
                    nodeEle.attributeValue("enableRule")));

            Element roleEle = (Element) nodeEle.selectSingleNode("role");

            if (roleEle != null) {
                // Same uid-then-id role lookup and name check as for swimlanes in
                // importDefinition.
                Role role = RoleService.findRoleFromUid(roleEle.attributeValue(
                            "uid"), em);

                if (role == null) {
                    role = (Role) em.find(Role.class,
                            Long.valueOf(roleEle.attributeValue("id")));
                }

                if ((role != null) &&
                        role.getName().equals(roleEle.attributeValue("name"))) {
                    task.setRole(role);
                }
            }

            Element groupEle = (Element) nodeEle.selectSingleNode("department");

            if (groupEle != null) {
                // Departments are matched by id only and then kept only if the stored name agrees,
                // so a department id that points to a differently named local group is dropped.
                Group group = (Group) em.find(Group.class,
                        Long.valueOf(groupEle.attributeValue("id")));

                if ((group != null) &&
                        group.getName().equals(groupEle.attributeValue("name"))) {
                    task.setDepartmentGroup(group);
                }
            }

            Element formUrlEle = (Element) nodeEle.selectSingleNode("formUrl");

            if (formUrlEle != null) {
                task.setFormUrl(formUrlEle.getText());
            }

            Element formUIEle = (Element) nodeEle.selectSingleNode("formUI");

            if (formUIEle != null) {
                task.setFormUI(formUIEle.getText());
            }

            Element workFormEle = (Element) nodeEle.selectSingleNode("workForm");

            if (workFormEle != null) {
                task.setWorkForm(workFormEle.getText());
            }

            Element formParamEle = (Element) nodeEle.selectSingleNode(
                    "formParam");

            if (formParamEle != null) {
                task.setFormParam(formParamEle.getText());
            }
        } else if ("HumanTask".equals(taskType)) {
            HumanTask task = new HumanTask();
            retNode = task;

            // assignRule and assignMethod are required numeric attributes, parsed the same way as
            // enableRule.
            task.setAssignRule(Integer.parseInt(
                    nodeEle.attributeValue("assignRule")));
            task.setAssignMethod(Integer.parseInt(
                    nodeEle.attributeValue("assignMethod")));

            // An assignScript child is required: selectSingleNode returns null when it is absent,
            // and getText on null throws NullPointerException. nodeToXml always writes this child.
            Element csEle = (Element) nodeEle.selectSingleNode("assignScript");

            task.setAssignScript(csEle.getText());

            Element roleEle = (Element) nodeEle.selectSingleNode("role");

            if (roleEle != null) {
                Role role = RoleService.findRoleFromUid(roleEle.attributeValue(
                            "uid"), em);

                if (role == null) {
                    role = (Role) em.find(Role.class,
                            Long.valueOf(roleEle.attributeValue("id")));
                }

                if ((role != null) &&
                        role.getName().equals(roleEle.attributeValue("name"))) {
                    task.setRole(role);
                }
            }

            Element groupEle = (Element) nodeEle.selectSingleNode("department");

            if (groupEle != null) {
                Group group = (Group) em.find(Group.class,
                        Long.valueOf(groupEle.attributeValue("id")));

                if ((group != null) &&
                        group.getName().equals(groupEle.attributeValue("name"))) {
                    task.setDepartmentGroup(group);
                }
            }

            Element formUrlEle = (Element) nodeEle.selectSingleNode("formUrl");

            if (formUrlEle != null) {
                task.setFormUrl(formUrlEle.getText());
            }

            // formState, notifyMode and formAction are optional, but when present they must
            // contain integer text; nodeToXml always writes all three.
            Element formStateEle = (Element) nodeEle.selectSingleNode(
                    "formState");

            if (formStateEle != null) {
                task.setFormState(Integer.parseInt(formStateEle.getText()));
            }

            Element notifyModeEle = (Element) nodeEle.selectSingleNode(
                    "notifyMode");

            if (notifyModeEle != null) {
                task.setNotifyMode(Integer.parseInt(notifyModeEle.getText()));
            }

            Element formUIEle = (Element) nodeEle.selectSingleNode("formUI");

            if (formUIEle != null) {
                task.setFormUI(formUIEle.getText());
            }

            Element formParamEle = (Element) nodeEle.selectSingleNode(
                    "formParam");

            if (formParamEle != null) {
                task.setFormParam(formParamEle.getText());
            }

            Element formActionEle = (Element) nodeEle.selectSingleNode(
                    "formAction");

            if (formActionEle != null) {
                task.setFormAction(Integer.parseInt(formActionEle.getText()));
            }
        } else if ("SubProcessTask".equals(
                    taskType)) {
            SubProcessTask task = new SubProcessTask();
            retNode = task;

            Element stEle = (Element) nodeEle.selectSingleNode("startTask");

            if (stEle != null) {
                // The start task is looked up by uid among all stored nodes, not only this
                // definition's, and it must be a StartTask whose name matches the file.
                Node n = findNodeWithUID(stEle.attributeValue("uid"), em);
                StartTask st = null;

                if (n instanceof StartTask) {
                    st = (StartTask) n;
                }

                if ((st != null) &&
                        st.getName().equals(stEle.attributeValue("name"))) {
                    task.setStartTask(st);
                }
            }

            Element ptEle = (Element) nodeEle.selectSingleNode("reenterMode");

            if (ptEle != null) {
                task.setReenterMode(Integer.parseInt(ptEle.getText()));
            }

            Element formEle = (Element) nodeEle.selectSingleNode("formUI");

            if (formEle != null) {
                task.setFormUI(formEle.getText());
            }

            Element defEle = (Element) nodeEle.selectSingleNode("subprocess");

            if (defEle != null) {
                // The sub-definition is matched by processUid and kept only when its name equals
                // processName; the processId attribute is not read.
                ProcessDefinition pd = findProcessDefinitionWithUID(defEle.attributeValue(
                            "processUid"), em);

                if ((pd != null) &&
                        pd.getName().equals(defEle.attributeValue("processName"))) {
                    task.setSubprocess(pd);
                }
            }
        } else if ("MessageReceiveTask".equals(
                    taskType)) {
            MessageReceiveTask task = new MessageReceiveTask();
            retNode = task;
            task.setReceiver(nodeEle.attributeValue("receiver"));
            task.setMessageType(nodeEle.attributeValue("messageType"));
            task.setHeadPattern(nodeEle.attributeValue("headPattern"));
        } else if ("MessageSendTask".equals(
                    taskType)) {
            MessageSendTask task = new MessageSendTask();
            retNode = task;
            task.setReceiver(nodeEle.attributeValue("receiver"));
            task.setMessageType(nodeEle.attributeValue("messageType"));
            task.setMessageHead(nodeEle.attributeValue("messageHead"));

            // messageBody is required, for the same reason as assignScript above.
            Element msgEle = (Element) nodeEle.selectSingleNode("messageBody");

            task.setMessageBody(msgEle.getText());
        } else if ("MessageStartTask".equals(
                    taskType)) {
            MessageStartTask task = new MessageStartTask();
            retNode = task;
            task.setReceiver(nodeEle.attributeValue("receiver"));
            task.setMessageType(nodeEle.attributeValue("messageType"));
            task.setHeadPattern(nodeEle.attributeValue("headPattern"));
        } else if ("TimeStartTask".equals(
                    taskType)) {
            TimeStartTask task = new TimeStartTask();
            retNode = task;

            // trigerMode, weekDays and milliseconds are required. weekDays must fit in a byte, so
            // a value above 127 throws NumberFormatException.
            task.setTrigerMode(Integer.parseInt(
                    nodeEle.attributeValue("trigerMode")));
            task.setWeekDays(Byte.parseByte(nodeEle.attributeValue("weekDays")));
            task.setMilliseconds(Long.parseLong(
                    nodeEle.attributeValue("milliseconds")));

            // date is optional and is parsed with the same pattern nodeToXml writes; text that
            // does not start in that layout throws ParseException.
            String dateStr = nodeEle.attributeValue("date");

            if ((dateStr != null) && (dateStr.length() > 0)) {
                java.util.Date date = formatDate.parse(dateStr);
                task.setDate(date);
            }
        } else if ("TimeTask".equals(taskType)) {
            TimeTask task = new TimeTask();
            retNode = task;
            // A TimeTask requires milliseconds.
            task.setMilliseconds(Long.parseLong(
                    nodeEle.attributeValue("milliseconds")));
        } else if ("ANDJoin".equals(taskType)) {
            ANDJoin join = new ANDJoin();
            retNode = join;
        } else if ("ANDSplit".equals(taskType)) {
            ANDSplit split = new ANDSplit();
            retNode = split;
        } else if ("ORJoin".equals(taskType)) {
            ORJoin join = new ORJoin();
            retNode = join;
        } else if ("ORSplit".equals(taskType)) {
            ORSplit split = new ORSplit();
            retNode = split;
        } else if ("StartTask".equals(taskType)) {
            StartTask start = new StartTask();
            retNode = start;
        } else {
            // Any other or missing task_type rejects the file.
            throw new BusinessException("Workflow.FileFormatError",
                "定义文件格式错误，节点类型不可识别。");
        }

        retNode.setName(nodeEle.attributeValue("name"));
        retNode.setUid(nodeEle.attributeValue("uid"));

        Element noteEle = (Element) nodeEle.selectSingleNode("note");

        if (noteEle != null) {
            retNode.setNote(noteEle.getText());
        }

        // The script texts are optional. startState and finishState become detached ProcessState
        // objects carrying only the id from the file; no stored state is loaded or checked.
        if (retNode instanceof Task) {
            Task ft = (Task) retNode;
            Element aeescEle = (Element) nodeEle.selectSingleNode(
                    "afterExecuteEventScript");

            if (aeescEle != null) {
                ft.setAfterExecuteEventScript(aeescEle.getText());
            }

            Element beescEle = (Element) nodeEle.selectSingleNode(
                    "beforeExecuteEventScript");

            if (beescEle != null) {
                ft.setBeforeExecuteEventScript(beescEle.getText());
            }

            Element tsEle = (Element) nodeEle.selectSingleNode("taskScript");

            if (tsEle != null) {
                ft.setTaskScript(tsEle.getText());
            }

            String tempStr = nodeEle.attributeValue("startState");

            if ((tempStr != null) && (tempStr.length() > 0)) {
                ProcessState st = new ProcessState();
                st.setId(Long.parseLong(tempStr));
                ft.setStartState(st);
            }

            tempStr = nodeEle.attributeValue("finishState");

            if ((tempStr != null) && (tempStr.length() > 0)) {
                ProcessState st = new ProcessState();
                st.setId(Long.parseLong(tempStr));
                ft.setFinishState(st);
            }
        }

        return retNode;
    }

    /**
     * Writes one node element with the attributes and children that xmlToNode reads back: the
     * common id, name, uid and note, the Task scripts and state ids, then task_type and the
     * type-specific data. The instanceof checks follow the same order as the save dispatch in
     * importDefinition, and a node matching none of them gets no task_type, which xmlToNode would
     * reject.
     */
    private Element nodeToXml(Node node)
        throws Exception {
        SimpleDateFormat formatDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Element nodeEle = DocumentHelper.createElement("node");
        // The chain ends on the note element, so the CDATA goes into note while nodeEle still
        // refers to the node element.
        nodeEle.addAttribute("id", new Long(node.getId()).toString())
               .addAttribute("name", node.getName())
               .addAttribute("uid", node.getUid())
               .addElement("note")
               .addCDATA((node.getNote() == null) ? "" : node.getNote());

        if (node instanceof Task) {
            Task ft = (Task) node;
            nodeEle.addElement("afterExecuteEventScript")
                   .addCDATA((ft.getAfterExecuteEventScript() == null) ? ""
                                                                       : ft.getAfterExecuteEventScript());
            nodeEle.addElement("beforeExecuteEventScript")
                   .addCDATA((ft.getBeforeExecuteEventScript() == null) ? ""
                                                                        : ft.getBeforeExecuteEventScript());
            nodeEle.addElement("taskScript")
                   .addCDATA((ft.getTaskScript() == null) ? ""
                                                          : ft.getTaskScript());

            if (ft.getStartState() != null) {
                nodeEle.addAttribute("startState",
                    new Long(ft.getStartState().getId()).toString());
            }

            if (ft.getFinishState() != null) {
                nodeEle.addAttribute("finishState",
                    new Long(ft.getFinishState().getId()).toString());
            }
        }

        if (node instanceof AutoTask) {
            nodeEle.addAttribute("task_type",
                "AutoTask");
        } else if (node instanceof EndTask) {
            nodeEle.addAttribute("task_type",
                "EndTask");
        } else if (node instanceof HumanStartTask) {
            HumanStartTask task = (HumanStartTask) node;
            nodeEle.addAttribute("task_type",
                "HumanStartTask")
                   .addAttribute("enableRule",
                new Integer(task.getEnableRule()).toString());

            if (task.getRole() != null) {
                nodeEle.addElement("role")
                       .addAttribute("id",
                    new Long(task.getRole().getId()).toString())
                       .addAttribute("name", task.getRole().getName())
                       .addAttribute("uid", task.getRole().getUid());
            }

            if (task.getDepartmentGroup() != null) {
                String departName = task.getDepartmentGroup().getName();

                // The department root's internal name is replaced by the display label 部门 in the
                // exported name attribute.
                if ("%DepartmentRoot%".equals(departName)) {
                    departName = "部门";
                }

                nodeEle.addElement("department")
                       .addAttribute("id",
                    new Long(task.getDepartmentGroup().getId()).toString())
                       .addAttribute("name", departName);
            }

            nodeEle.addElement("formUrl")
                   .setText((task.getFormUrl() == null) ? ""
                                                        : task.getFormUrl());
            nodeEle.addElement("formUI")
                   .addCDATA((task.getFormUI() == null) ? ""
                                                        : task.getFormUI());
            nodeEle.addElement("workForm")
                   .setText((task.getWorkForm() == null) ? ""
                                                         : task.getWorkForm());
            nodeEle.addElement("formParam")
                   .setText((task.getFormParam() == null) ? ""
                                                          : task.getFormParam());
        } else if (node instanceof HumanTask) {
            HumanTask task = (HumanTask) node;
            nodeEle.addAttribute("task_type",
                "HumanTask")
                   .addAttribute("assignRule",
                new Integer(task.getAssignRule()).toString())
                   .addAttribute("assignMethod",
                new Integer(task.getAssignMethod()).toString());

            nodeEle.addElement("assignScript")
                   .addCDATA((task.getAssignScript() == null) ? ""
                                                              : task.getAssignScript());

            if (task.getRole() != null) {
                nodeEle.addElement("role")
                       .addAttribute("id",
                    new Long(task.getRole().getId()).toString())
                       .addAttribute("name", task.getRole().getName())
                       .addAttribute("uid", task.getRole().getUid());
            }

            if (task.getDepartmentGroup() != null) {
                String departName = task.getDepartmentGroup().getName();

                if ("%DepartmentRoot%".equals(departName)) {
                    departName = "部门";
                }

                nodeEle.addElement("department")
                       .addAttribute("id",
                    new Long(task.getDepartmentGroup().getId()).toString())
                       .addAttribute("name", departName);
            }

            nodeEle.addElement("formUrl")
                   .setText((task.getFormUrl() == null) ? ""
                                                        : task.getFormUrl());
            nodeEle.addElement("formState")
                   .setText((new Integer(task.getFormState())).toString());
            nodeEle.addElement("notifyMode")
                   .setText(new Integer(task.getNotifyMode()).toString());
            nodeEle.addElement("formUI")
                   .addCDATA((task.getFormUI() == null) ? ""
                                                        : task.getFormUI());
            nodeEle.addElement("formParam")
                   .setText((task.getFormParam() == null) ? ""
                                                          : task.getFormParam());
            nodeEle.addElement("formAction")
                   .setText(new Integer(task.getFormAction()).toString());
        } else if (node instanceof SubProcessTask) {
            SubProcessTask task = (SubProcessTask) node;
            nodeEle.addAttribute("task_type",
                "SubProcessTask");

            nodeEle.addElement("reenterMode")
                   .setText(String.valueOf(task.getReenterMode()));
            // A SubProcessTask must have both a start task and a sub-definition here; a null one
            // throws NullPointerException while the element is built.
            nodeEle.addElement("startTask")
                   .addAttribute("id",
                String.valueOf(task.getStartTask().getId()))
                   .addAttribute("name", task.getStartTask().getName())
                   .addAttribute("uid", task.getStartTask().getUid());
            nodeEle.addElement("subprocess")
                   .addAttribute("processId",
                String.valueOf(task.getSubprocess().getId()))
                   .addAttribute("processName", task.getSubprocess().getName())
                   .addAttribute("processUid", task.getSubprocess().getUid());

            nodeEle.addElement("formUI")
                   .addCDATA((task.getFormUI() == null) ? ""
                                                        : task.getFormUI());
        } else if (node instanceof MessageReceiveTask) {
            MessageReceiveTask task = (MessageReceiveTask) node;
            nodeEle.addAttribute("task_type",
                "MessageReceiveTask")
                   .addAttribute("receiver", task.getReceiver())
                   .addAttribute("messageType", task.getMessageType())
                   .addAttribute("headPattern", task.getHeadPattern());
        } else if (node instanceof MessageSendTask) {
            MessageSendTask task = (MessageSendTask) node;
            nodeEle.addAttribute("task_type",
                "MessageSendTask")
                   .addAttribute("receiver", task.getReceiver())
                   .addAttribute("messageType", task.getMessageType())
                   .addAttribute("messageHead", task.getMessageHead());
            nodeEle.addElement("messageBody")
                   .addCDATA((task.getMessageBody() == null) ? ""
                                                             : task.getMessageBody());
        } else if (node instanceof MessageStartTask) {
            MessageStartTask task = (MessageStartTask) node;
            nodeEle.addAttribute("task_type",
                "MessageStartTask")
                   .addAttribute("receiver", task.getReceiver())
                   .addAttribute("messageType", task.getMessageType())
                   .addAttribute("headPattern", task.getHeadPattern());
        } else if (node instanceof TimeStartTask) {
            TimeStartTask task = (TimeStartTask) node;
            nodeEle.addAttribute("task_type",
                "TimeStartTask")
                   .addAttribute("trigerMode",
                new Integer(task.getTrigerMode()).toString())
                   .addAttribute("weekDays",
                new Byte(task.getWeekDays()).toString())
                   .addAttribute("milliseconds",
                new Long(task.getMilliseconds()).toString());

            // date is written only when it is set, which xmlToNode reads back as no date.
            if (task.getDate() != null) {
                nodeEle.addAttribute("date", formatDate.format(task.getDate()));
            }
        } else if (node instanceof TimeTask) {
            TimeTask task = (TimeTask) node;
            nodeEle.addAttribute("task_type",
                "TimeTask")
                   .addAttribute("milliseconds",
                new Long(task.getMilliseconds()).toString());
        } else if (node instanceof ANDJoin) {
            nodeEle.addAttribute("task_type",
                "ANDJoin");
        } else if (node instanceof ANDSplit) {
            nodeEle.addAttribute("task_type",
                "ANDSplit");
        } else if (node instanceof ORJoin) {
            nodeEle.addAttribute("task_type",
                "ORJoin");
        } else if (node instanceof ORSplit) {
            nodeEle.addAttribute("task_type",
                "ORSplit");
        } else if (node instanceof StartTask) {
            nodeEle.addAttribute("task_type",
                "StartTask");
        }

        return nodeEle;
    }

    /**
     * Looks up a definition by uid in any domain and any state, returning the first row or null.
     * importDefinition uses it to choose between update and create, and xmlToNode uses it to
     * resolve sub-definitions.
     */
    public ProcessDefinition findProcessDefinitionWithUID(String uid,
        EntityManager em) {
        Query qry = em.createQuery(
                "from ProcessDefinition d where d.uid = :uid ");
        qry.setParameter("uid", uid);

        List resultList = qry.getResultList();

        if (resultList.size() == 0) {
            return null;
        } else {
            return (ProcessDefinition) resultList.get(0);
        }
    }

    /**
     * Looks up a node by uid across all definitions and states, returning the first row or null.
     */
    public Node findNodeWithUID(String uid, EntityManager em) {
        Query qry = em.createQuery("from Node n where n.uid = :uid ");
        qry.setParameter("uid", uid);

        List resultList = qry.getResultList();

        if (resultList.size() == 0) {
            return null;
        } else {
            return (Node) resultList.get(0);
        }
    }

    /**
     * Collects every node of the definition, including retired state 1 nodes, keyed by uid. When
     * uids repeat, the later row wins, and nodes without a uid share the null key.
     */
    private Map<String, Node> getNodeUidMap(ProcessDefinition def,
        EntityManager em) {
        Query qry = em.createQuery("from Node n where n.processDefinition = :def ");
        qry.setParameter("def", def);

        List resultList = qry.getResultList();
        Map<String, Node> nodeMap = new HashMap<String, Node>();

        for (Iterator it = resultList.iterator(); it.hasNext();) {
            Node temp = (Node) it.next();
            nodeMap.put(temp.getUid(), temp);
        }

        return nodeMap;
    }

    /**
     * Collects the definition's transitions keyed by uid, with the same duplicate and null-key
     * behaviour as getNodeUidMap; importDefinition deletes whichever entries no file element
     * matches.
     */
    private Map<String, Transition> getTransitionUidMap(ProcessDefinition def,
        EntityManager em) {
        Query qry = em.createQuery(
                "from Transition t where t.processDefinition = :def ");
        qry.setParameter("def", def);

        List resultList = qry.getResultList();
        Map<String, Transition> tranMap = new HashMap<String, Transition>();

        for (Iterator it = resultList.iterator(); it.hasNext();) {
            Transition temp = (Transition) it.next();
            tranMap.put(temp.getUid(), temp);
        }

        return tranMap;
    }
}
