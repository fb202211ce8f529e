package games.my.mrgs.support;

/**
 * A support ticket as the server gives it, for example an account deletion request.
 */
public final class MRGSMyGamesSupportTicket {

    private final long id;
    private final String status;

    public MRGSMyGamesSupportTicket(long id, String status) {
        this.id = id;
        this.status = status;
    }

    public long getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "MRGSMyGamesSupportTicket(id=" + id + ", status=" + status + ")";
    }
}
