// A counter that counts up by STEP on each clock while enabled, and clears on reset.
module counter #(
    parameter WIDTH = 8,
    parameter STEP = 1,
    parameter NAME = "counter"
) (
    input wire clk,
    input wire reset,
    input wire enable,
    output reg [WIDTH-1:0] q
);
    always @(posedge clk) begin
        if (reset)
            q <= {WIDTH{1'b0}};
        else if (enable)
            q <= q + STEP;
    end
endmodule
