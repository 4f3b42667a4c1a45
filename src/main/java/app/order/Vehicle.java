/*
 * Holds a car's make and model and its colour, both fixed at construction and read through
 * getters.
 */
package app.order;

/**
 * The car a curbside pickup order is brought to.
 */
public class Vehicle {
    private final String makeModel;
    private final String color;

    public Vehicle(String makeModel, String color) {
        this.makeModel = makeModel;
        this.color = color;
    }

    public String getMakeModel() {
        return makeModel;
    }

    public String getColor() {
        return color;
    }
}
