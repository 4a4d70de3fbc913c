/*
 * Immutable value describing a unit by a string id and two int resources, one for its abbreviation
 * and one for its label. equals and hashCode cover all three fields, so two separately built units
 * with matching fields compare equal, though the unit systems compare by identity instead.
 */
package lu.zentabex.printresizer.units;

import java.util.Objects;

public final class Unit {

    private final String id;
    private final int abbreviation, label;

    public Unit(String id, int abbreviation, int label) {
        this.id = id;
        this.abbreviation = abbreviation;
        this.label = label;
    }

    public final int getAbbreviation() {
        return abbreviation;
    }

    public final String getId() {
        return id;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof Unit)) return false;

        final Unit unit = (Unit)o;

        if (!Objects.equals(id, unit.id)) return false;
        if (abbreviation != unit.abbreviation) return false;
        return label == unit.label;
    }

    @Override
    public int hashCode() {
        // Mixes id, abbreviation and label with the multiplier 31, using the same fields that
        // equals compares, so equal units get equal hashes.
        int result = id.hashCode();
        result = 31 * result + abbreviation;
        result = 31 * result + label;
        return result;
    }

    @Override
    public String toString() {
        return "Unit(id=" + id + ", abbreviation=" + abbreviation + ", label=" + label + ')';
    }
}
