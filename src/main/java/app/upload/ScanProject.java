package app.upload;

/**
 * A project, identified by its name in a scan document, written as an XML attribute.
 */
public class ScanProject {

    private final String name;

    /**
     * Creates a new project.
     *
     * @param name The name of the project.
     */
    public ScanProject(final String name) {
        this.name = name;
    }

}
