package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The organization whose feeds the app shows. Primary key _id comes from the JSON organizationID.
 */
@DatabaseTable(tableName = "Organization")
public class Organization {

    //region *** Columns ***

    @DatabaseField(columnName = "_id", id = true)
    private int id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String image;

    //endregion

    //region *** Constructors ***

    Organization() {
    }

    public Organization(int id, String name, String image) {
        this.id = id;
        this.name = name;
        this.image = image;
    }

    //endregion

    //region *** Getters ***

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    //endregion
}
