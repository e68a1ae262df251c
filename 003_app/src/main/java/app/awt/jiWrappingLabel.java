package app.awt;

public class jiWrappingLabel {
}
