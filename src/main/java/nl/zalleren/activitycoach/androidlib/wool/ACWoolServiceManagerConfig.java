package nl.zalleren.activitycoach.androidlib.wool;

import android.content.Context;

import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.wool.execution.WoolVariableStore;
import eu.woolplatform.wool.parser.WoolFileLoader;

import java.io.IOException;

import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.wool.agent.userservice.ServiceManagerConfig;
import nl.zalleren.wool.agent.userservice.knowledgebase.KnowledgeBase;
import nl.zalleren.wool.agent.userservice.knowledgebase.data.DataController;

/**
 * Instances of this class provide the configuration for the WOOL agent service
 * manager, with the correct knowledge base, data controller and file loader.
 */
public abstract class ACWoolServiceManagerConfig extends ServiceManagerConfig {
    /**
     * Stays null until setDatabaseConnection is called. Data controllers take whatever value it
     * holds when they are created.
     */
    private DatabaseConnection dbConn;
    private String project;

    /**
     * Constructor that requires the name of the project.
     *
     * @param project the name of the project
     */
    public ACWoolServiceManagerConfig(String project) {
        this.project = project;
    }

    /**
     * Set the database connection that allows the project to access data in
     * server storage.
     *
     * @param conn the database connection
     */
    public void setDatabaseConnection(DatabaseConnection conn) {
        dbConn = conn;
    }

    /**
     * Returns the name of the project.
     *
     * @return the name of the project
     */
    public String getProject() {
        return project;
    }

    /**
     * Returns the database connection that allows the project to access data in
     * server storage. The returned value may be `null`.
     *
     * @return the database connection or `null` if it hasn't been set
     */
    public DatabaseConnection getDatabaseConnection() {
        return dbConn;
    }

    @Override
    public DataController createDataController(String userid)
            throws IOException {
        // Each data controller gets the connection current at this call, so set the connection
        // before the service manager creates controllers.
        return new ACWoolDataController(project, userid, dbConn);
    }

    @Override
    public KnowledgeBase createKnowledgeBase(String userid,
            WoolVariableStore variableStore, DataController dataController)
            throws DatabaseException, IOException {
        // The knowledge base reads through the data controller passed in, which normally comes
        // from createDataController.
        return new ACWoolKnowledgeBase(userid, variableStore, dataController);
    }

    /**
     * Returns the file loader that loads WOOL files for the project being
     * executed.
     *
     * @param context the context
     * @return the WOOL file loader
     */
    public WoolFileLoader createWoolFileLoader(Context context) {
        // Files are loaded for the project name given at construction.
        return new ACWoolFileLoader(context, project);
    }
}
